/*
 * Reports the application version and build time, read from the classpath file
 * /webstore/env.properties. Both values are returned as a plain map rather than a Response
 * wrapper, and any failure is turned into an HTTP 500 error.
 */
package com.garralin.webstore.api.action;

import cn.hutool.core.date.DateUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

@RestController
@RequestMapping("/")
@Api(tags = "00-版本")
public class WebstoreVersionController {
  @ApiOperation("webstore版本信息")
  @GetMapping("/webstoreVersion")
  public Map<String, String> version() {
    try {
      // If the resource is missing, the stream is null and properties.load throws, which the outer
      // catch turns into a 500.
      try (InputStream in = getClass().getResourceAsStream("/webstore/env.properties")) {
        Properties properties = new Properties();
        properties.load(in);
        Date time = DateUtil.parseDateTime(properties.getProperty("buildTime"));
        // Adds 8 hours to the parsed buildTime before formatting it, so a stored 23:30:00 is
        // reported as 07:30:00 on the following day.
        String buildTime = DateUtil.offsetHour(time, 8).toString("yyyy-MM-dd HH:mm:ss");
        String version = properties.getProperty("version");
        in.close();
        Map<String, String> rtnMap = new HashMap<>();
        rtnMap.put("version", version);
        rtnMap.put("buildTime", buildTime);
        return rtnMap;
      }
    } catch (Exception e) {
      // Any exception, from a missing file to an unparsable buildTime, is rethrown as a 500
      // carrying the original message, with initCause keeping the underlying stack trace.
      HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR,
          e.getMessage());
      errorException.initCause(e);
      throw errorException;
    }
  }
}
