/*
 * Tracks which device addresses are currently online and which com node serves each one, and
 * offers test helpers that send single commands to devices and run stress tests. At startup, run()
 * starts a background loop that rebuilds the device-to-node snapshot every 60 seconds by asking
 * each "inhe-iot-com" node for its online list, then swaps the whole map in at once. The query
 * methods read that snapshot. execTask hands a one-command "$0060" message to SubscribeCmd0060 and
 * returns the command code, which execResult then uses to read the debug result from Redis.
 * stressTest runs execTask across many devices on the shared thread pool, and stressTestting
 * records outcomes in sets that stressTestResult counts.
 */
package com.syviren.crw.session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.eureka.NodeUtil;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.result.ResultInfo;
import com.syviren.crw.subscribe.SubscribeCmd0060;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.ZipUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class SessionTest implements ApplicationRunner {
	private final Logger logger = LoggerFactory.getLogger(SessionTest.class);

	@Autowired
	InheRedisTemplate redisTemplate;
	/**
	 * Built directly rather than injected; used only by loadOnlineDevices to call each com node's
	 * online-list endpoint.
	 */
	RestTemplate restTemplate = new RestTemplate();
	@Autowired
	NodeUtil nodeUtil;
	@Autowired
	SubscribeCmd0060 subscribeCmd0060;
	@Value("${spring.application.name}")
	private String serviceName;
	@Value("${crw.test-pwd:}")
	private String testPwd;
	/**
	 * Maps device address to the com node id it was loaded from. checkOnlineDev replaces the map
	 * rather than changing it, and volatile makes readers see the newest reference.
	 */
	volatile Map<String, String> onlineDeviceMap = new HashMap<>();

	/**
	 * Matches on substring, not prefix: addr "123" matches both "0123" and "1234". Returns an
	 * empty set when nothing matches.
	 */
	public Set<String> getOnlieDevices(String addr) {
		Set<String> result = new HashSet<>();
		for (String key : onlineDeviceMap.keySet()) {
			if (key.contains(addr)) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Comma-joins every online address and gzips the result, which is the same encoding
	 * loadOnlineDevices expects from a node's online-list.
	 */
	public String getOnlieDevices() {
		return ZipUtil.gzip(String.join(",", onlineDeviceMap.keySet()));
	}

	public String getComServer(String addr) {
		return onlineDeviceMap.get(addr);
	}

	/**
	 * Throws CRW_DEV_OFFLINE when the address has no node in the current snapshot. "cmdCount" is
	 * the zsize of the Redis key "CRW_CMD" plus the address.
	 */
	public JSONObject getDevInfo(String addr) {
		String comInfo = onlineDeviceMap.get(addr);
		if (StringUtils.isBlank(comInfo)) {
			throw new InheExceptionBase(ErrCode.CRW_DEV_OFFLINE, addr + " is offline.");
		}
		JSONObject result = new JSONObject();
		result.put("addr", addr);
		result.put("dev", "DLMS_GPRS_II_TTA");
		result.put("com", comInfo);
		result.put("cmdCount", redisTemplate.zsize("CRW_CMD" + addr));
		return result;
	}

	public Boolean verify(String pwd) {
		// Accepts only a non-blank configured crw.test-pwd that matches exactly, so with none
		// configured every password is rejected.
		if (StringUtils.isNotBlank(testPwd) && testPwd.equals(pwd)) {
			return true;
		}
		return false;
	}

	/**
	 * Processes synchronously on the calling thread through subscribeCmd0060.process. The returned
	 * code is what execResult needs later. params is prefixed with the device, so dev "A1" and
	 * params "x" give "A1|x".
	 */
	public String execTask(String ptl, String dev, String field, String params, String ip, String port) {
		JSONObject body = new JSONObject();
		body.put("cmd", "$0060");
		body.put("source", serviceName);
		JSONObject content = new JSONObject();
		content.put("scheme", ptl);
		content.put("dev", dev);
		content.put("ip", ip);
		content.put("port", port);
		JSONArray cmds = new JSONArray();
		JSONObject cmd = new JSONObject();
		cmd.put("head", serviceName);
		cmd.put("field", field);
		cmd.put("op_times", 0);
		cmd.put("expire", 10);
		cmd.put("max_times", 0);
		String code = CodeUtil.getCmdCode();
		cmd.put("cmd", code);
		cmd.put("params", dev + "|" + params);
		cmd.put("priority", 9);
		cmd.put("cycle", 0);
		cmds.add(cmd);
		content.put("cmds", cmds);
		body.put("content", content);
		body.put("timestamp", new Date().getTime());
		subscribeCmd0060.process(body);
		return code;
	}

	/**
	 * The code must be one returned by execTask; the stored debug JSON is read from
	 * "CRW_CMD_DEBUG" plus that code.
	 */
	public JSONObject execResult(String code) {
		String result = redisTemplate.getValue("CRW_CMD_DEBUG" + code);
		return JSON.parseObject(result);
	}

	/**
	 * State of the most recent stress test, shared with stressTestting and stressTestResult. Until
	 * the first stressTest the sets are null, and reports are ignored.
	 */
	Set<String> succSet = null;
	Set<String> failSet = null;
	Long startTime = null;
	Long lastTime = null;

	/**
	 * Returns once all tasks are submitted, not when they finish, so startTime and endTime in the
	 * result cover only the submission. Progress is read through stressTestResult. Devices are
	 * chosen by prefix, unlike getOnlieDevices.
	 */
	public JSONObject stressTest(Integer threadCount, String ptl, String field, String params, String addr,
			Integer count) {
		if (threadCount == null) {
			threadCount = 100;
		}
		JSONObject result = new JSONObject();
		succSet = ConcurrentHashMap.newKeySet();
		failSet = ConcurrentHashMap.newKeySet();
		startTime = new Date().getTime();
		lastTime = null;
		List<String> keys = new ArrayList<>();
		for (String key : onlineDeviceMap.keySet()) {
			if (key.startsWith(addr)) {
				keys.add(key);
			}
			// The check comes after the add, so at most count keys are taken; count 5 stops right
			// after the fifth match.
			if (keys.size() >= count) {
				break;
			}
		}
		// Integer division. With 250 keys and 100 threads, unitCount is 2, threads 0–98 take 2
		// keys each (0–197), and the last thread takes 198–249, which is 52 keys.
		Integer unitCount = keys.size() / threadCount;
		result.put("startTime", new Date().getTime());
		result.put("totalCount", keys.size());
		for (int j = 0; j < threadCount; j++) {
			Integer start = j * unitCount;
			// the last thread also takes the remainder of the division
			Integer end = j == threadCount - 1 ? keys.size() : (j + 1) * unitCount;
			InheThreadPool.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					// subList gives views of keys; keys is not changed after the selection loop,
					// so the views stay valid while the tasks run.
					List<String> temp = keys.subList(start, end > keys.size() ? keys.size() : end);
					for (String addr : temp) {
						try {
							// Sends with an empty ip and port. A failure is logged and the loop
							// goes on with the next address.
							execTask(ptl, addr, field, params, "", "");
						} catch (Exception e) {
							logger.error("stress test task fail." + addr, e);
						}
					}
				}
			});
		}
		result.put("endTime", new Date().getTime());
		return result;
	}

	/**
	 * Sets are keyed by command code, so repeated reports for one code count once; lastTime moves
	 * forward with every report.
	 */
	public void stressTestting(String cmd, Boolean isSuccess) {
		if (succSet == null || failSet == null) {
			return;
		}
		if (isSuccess) {
			succSet.add(cmd);
		} else {
			failSet.add(cmd);
		}
		lastTime = new Date().getTime();
	}

	public JSONObject stressTestResult() {
		JSONObject result = new JSONObject();
		result.put("succCount", succSet == null ? 0 : succSet.size());
		result.put("failCount", failSet == null ? 0 : failSet.size());
		result.put("startTime", startTime);
		result.put("lastTime", lastTime);
		// Elapsed time runs from the start of the test to the latest report, and is null until a
		// report arrives.
		result.put("time", lastTime == null ? null : lastTime - startTime);
		return result;
	}

	/**
	 * Builds into a fresh map and swaps it in at the end, so readers never see a half-built
	 * snapshot. A node that fails is logged and skipped, so its devices drop out until the next
	 * refresh. If an address is reported by two nodes, the node loaded last wins.
	 */
	private void checkOnlineDev() {
		List<String> comList = nodeUtil.getNodeList("inhe-iot-com");
		Map<String, String> temp = new HashMap<>();
		for (String comIp : comList) {
			try {
				loadOnlineDevices(comIp, temp);
			} catch (Exception e) {
				logger.error("load device list error." + comIp, e);
			}
		}
		onlineDeviceMap = temp;
	}

	private void loadOnlineDevices(String comIp, Map<String, String> temp) {
		String[] ips = comIp.split("_");
		String url = "http://" + ips[1] + "." + ips[2] + "." + ips[3] + "." + ips[4] + ":" + ips[5] + "/online-list";
		ResultInfo resultInfo = restTemplate.getForObject(url, ResultInfo.class);
		String zipStr = (String) resultInfo.getResult();
		// A blank result means the node adds no devices.
		if (StringUtils.isBlank(zipStr)) {
			return;
		}
		String devStr = ZipUtil.gunzip(zipStr);
		List<String> onlineDevices = Arrays.asList(devStr.split(","));
		for (String addr : onlineDevices) {
			temp.put(addr, comIp);
		}
	}

	@Override
	public void run(ApplicationArguments args) {
		InheThreadPool.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				do {
					try {
						checkOnlineDev();
					} catch (Exception e) {
						logger.error("error." + e.toString(), e);
					} finally {
						try {
							Thread.sleep(60000);
						} catch (Exception e) {
							logger.error("error." + e.toString(), e);
						}
					}
				} while (true);
			}
		});
	}
}
