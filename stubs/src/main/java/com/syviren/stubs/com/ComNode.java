package com.syviren.stubs.com;

import com.syviren.build.result.ResultInfo;
import com.syviren.utils.ZipUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for a com node (inhe-iot-com) and the meters it reaches, for the local run only. It
 * registers in Eureka, lists its meters at GET /online-list and answers $00B3 through
 * SubscribeCmd00B3; producer, consumer, node name and discovery are crw's own classes.
 */
@SpringBootApplication(scanBasePackages = {"com.syviren.build", "com.syviren.stubs.com"})
@RestController
public class ComNode {

    @Value("#{'${com.meters}'.split(',')}")
    private List<String> meters;

    public static void main(String[] args) {
        new SpringApplicationBuilder(ComNode.class).properties("spring.config.name=com").run(args);
    }

    @GetMapping("/online-list")
    public ResultInfo onlineList() {
        return new ResultInfo(0, "", ZipUtil.gzip(String.join(",", meters)));
    }

    public boolean holds(String addr) {
        return meters.contains(addr);
    }
}
