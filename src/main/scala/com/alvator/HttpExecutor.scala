/*
 * Builds the single pooled keep-alive client shared by all HttpClientRequest calls, created when
 * the object is first accessed. It allows up to 100 connections per route and 200 in total, and it
 * reads JVM system properties. Connections idle for more than 10 seconds are rechecked before
 * reuse, and expired connections or ones idle for a minute are evicted.
 */
package com.alvator

import org.apache.hc.client5.http.config.ConnectionConfig
import org.apache.hc.client5.http.impl.classic.{CloseableHttpClient, HttpClientBuilder}
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder
import org.apache.hc.core5.http.io.SocketConfig
import org.apache.hc.core5.util.TimeValue

object HttpExecutor {
  val Client: CloseableHttpClient = HttpClientBuilder.create
    .setConnectionManager(
      PoolingHttpClientConnectionManagerBuilder.create
        .useSystemProperties
        .setMaxConnPerRoute(100)
        .setMaxConnTotal(200)
        .setDefaultSocketConfig(SocketConfig.custom.setSoKeepAlive(true).build)
        .setDefaultConnectionConfig(ConnectionConfig.custom.setValidateAfterInactivity(TimeValue.ofSeconds(10)).build)
        .build
    )
    .useSystemProperties
    .evictExpiredConnections
    .evictIdleConnections(TimeValue.ofMinutes(1))
    .build
}
