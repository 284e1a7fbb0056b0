// Stand-in for an OpenTelemetry collector, for the tests and the example: an OTLP/HTTP metrics
// receiver on a loopback port. It decodes each ExportMetricsServiceRequest POSTed to /v1/metrics
// and keeps and prints every metric in it.
package stubs

import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.metrics.v1.NumberDataPoint
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class OtlpCollector : AutoCloseable {
    /** A data point: a sum's or gauge's value, or a histogram's sum with its count. */
    data class Point(val value: Number, val attributes: Map<String, Any?>, val count: Long? = null)

    data class Metric(
        val name: String,
        val kind: String,
        val temporality: String,
        val points: List<Point>,
        val resource: Map<String, Any?>
    )

    private val metrics = CopyOnWriteArrayList<Metric>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}/v1/metrics"

    init {
        // This stub decodes every request on this path as uncompressed protobuf and answers 200
        // with an empty body, whatever its method, Content-Type or Content-Encoding. The
        // OpenTelemetry Collector's OTLP/HTTP receiver takes only POST, also accepts JSON and gzip
        // bodies, and answers a malformed body with a 400; here a malformed body throws inside the
        // handler.
        server.createContext("/v1/metrics") { exchange ->
            val request = ExportMetricsServiceRequest.parseFrom(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
            for (resourceMetrics in request.resourceMetricsList) {
                val resource = resourceMetrics.resource.attributesList.toMap()
                for (metric in resourceMetrics.scopeMetricsList.flatMap { it.metricsList }) {
                    val received = when {
                        metric.hasSum() -> Metric(metric.name, "sum", metric.sum.aggregationTemporality.name,
                            metric.sum.dataPointsList.map { it.toPoint() }, resource)
                        metric.hasGauge() -> Metric(metric.name, "gauge", "",
                            metric.gauge.dataPointsList.map { it.toPoint() }, resource)
                        metric.hasExponentialHistogram() -> Metric(metric.name, "exponential histogram",
                            metric.exponentialHistogram.aggregationTemporality.name,
                            metric.exponentialHistogram.dataPointsList.map {
                                Point(it.sum, it.attributesList.toMap(), it.count)
                            }, resource)
                        else -> Metric(metric.name, metric.dataCase.name, "", emptyList(), resource)
                    }
                    println("collector received: $received")
                    metrics.add(received)
                }
            }
        }
        server.start()
    }

    /** The metrics received under this name, once at least [count] have arrived (10 s at most). */
    fun received(name: String, count: Int = 1): List<Metric> {
        val deadline = System.currentTimeMillis() + 10_000
        while (metrics.count { it.name == name } < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        return metrics.filter { it.name == name }
    }

    override fun close() = server.stop(0)

    private fun NumberDataPoint.toPoint() =
        Point(if (hasAsInt()) asInt else asDouble, attributesList.toMap())

    private fun List<KeyValue>.toMap(): Map<String, Any?> = associate { it.key to it.value.toKotlin() }

    private fun AnyValue.toKotlin(): Any? = when {
        hasStringValue() -> stringValue
        hasBoolValue() -> boolValue
        hasIntValue() -> intValue
        hasDoubleValue() -> doubleValue
        hasArrayValue() -> arrayValue.valuesList.map { it.toKotlin() }
        else -> null
    }
}
