package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Entry point; Spring Boot scans com.syviren and its subpackages for components, so beans in both crw
 * packages below are picked up.
 */
@SpringBootApplication
public class CrwApplication {

	public static void main(String[] args) {

		SpringApplication.run(CrwApplication.class, args);
	}
}
