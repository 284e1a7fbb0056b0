package com.shopify.reactnative.open_telemetry.opentelemetry.client

enum class OtlpEnvironmentType(val endpoint: String) {
    // The system property otlp.development.endpoint points Development at another collector.
    Development(System.getProperty("otlp.development.endpoint", "http://10.0.2.2:4318/v1/metrics")),
    Staging("https://collector-two.example/v1/metrics"),
    Production("https://collector-three.example/v1/metrics")
}
