package com.dorribex.spark.fbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.streaming.StreamingContext;
import org.junit.Test;

import com.dorribex.spark.TestSupport;
import com.dorribex.spark.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Both streaming jobs, started through main against the local broker: a capture goes in, the
 * chart data is read back from the output topic.
 */
public class SpectrumStreamingTest {

	private static final String BROKER = "127.0.0.1:9092";

	/** Starts the job, sends the message until its answer (same id) shows up, then stops the job. */
	private static JsonNode answer(TestSupport.Job main, String inputTopic, String outputTopic, String message, String id) throws Exception {
		Properties producerProps = new Properties();
		producerProps.put("bootstrap.servers", BROKER);
		Properties consumerProps = new Properties();
		consumerProps.put("bootstrap.servers", BROKER);
		consumerProps.put("group.id", "test-" + id);
		consumerProps.put("auto.offset.reset", "earliest");
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(producerProps, new StringSerializer(), new StringSerializer());
				KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(consumerProps, new StringDeserializer(), new StringDeserializer())) {
			// the job reads from the latest offset: the topic must exist before it starts
			producer.send(new ProducerRecord<String, String>(inputTopic, "{}")).get();
			consumer.subscribe(Collections.singletonList(outputTopic));
			Thread job = new Thread(() -> {
				try {
					main.run();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			job.start();
			try {
				long deadline = System.currentTimeMillis() + 120000;
				while (System.currentTimeMillis() < deadline) {
					producer.send(new ProducerRecord<String, String>(inputTopic, message)).get();
					for (ConsumerRecord<String, String> record : consumer.poll(3000))
						if (record.value().contains(id))
							return JsonUtil.parse(record.value()).get("data").get("data");
				}
				throw new AssertionError("no answer on " + outputTopic);
			} finally {
				while (StreamingContext.getActive().isEmpty() && job.isAlive())
					Thread.sleep(100);
				if (StreamingContext.getActive().isDefined())
					StreamingContext.getActive().get().stop(true, false);
				job.join(60000);
			}
		}
	}

	private static String message(String id, String fft) {
		return "{\"id\":\"" + id + "\",\"data\":{\"data\":" + fft + "}}";
	}

	@Test
	public void liveAndHistorySpectraBecomeFrequencyLevelPairs() throws Exception {
		String input = "spectrum-" + UUID.randomUUID();
		String[] args = { BROKER, input };
		for (int type = 1; type <= 2; type++) {
			String id = UUID.randomUUID().toString();
			String fft = "{\"type\":" + type + ",\"startFreq\":5,\"endFreq\":65,\"data\":\"00:64:FF:38:01:2C:00:00\"}";
			JsonNode data = answer(() -> LiveAndHisSpectrumStreamingKafka.main(args), input,
					type == 1 ? "topic_proxyToHistoryService" : "topic_sparkToPortal", message(id, fft), id);
			assertEquals("[[5.0,1.0],[20.0,-2.0],[35.0,3.0],[65.0,0.0]]", data.get("data").toString());
		}
	}

	@Test
	public void liveCaptureBecomesTheFourCurves() throws Exception {
		ByteBuffer samples = ByteBuffer.allocate(32768);
		for (int t = 0; t < 8192; t++)
			samples.putInt((int) Math.round(100000 * Math.cos(2 * Math.PI * 20 * t / 256)));
		String input = "xlive-" + UUID.randomUUID();
		String id = UUID.randomUUID().toString();
		String fft = "{\"type\":3,\"centerFreq\":100,\"periodTime\":500,\"length\":32768,\"binNum\":256,\"hostip\":\"127.0.0.1\","
				+ "\"slot\":\"1\",\"port\":\"2\",\"data\":\"" + Base64.getEncoder().encodeToString(samples.array()) + "\"}";

		JsonNode data = answer(() -> XLiveSpectrumStreamingKafka.main(new String[] { BROKER, input }), input, "topic_sparkToPortal",
				message(id, fft), id).get("data");

		for (String curve : new String[] { "h", "max", "min", "y" }) {
			assertEquals(curve, 256, data.get(curve).size());
			assertEquals(96.25, data.get(curve).get(0).get(0).asDouble(), 1e-9);
			assertEquals(103.75, data.get(curve).get(255).get(0).asDouble(), 1e-9);
		}
		// every message is the same capture, so the running maximum is its column maximum
		assertEquals(data.get("h"), data.get("max"));
		double peak = 0;
		for (JsonNode point : data.get("y"))
			peak = Math.max(peak, point.get(1).asDouble());
		assertTrue(data.get("y").toString(), peak > 100);
	}
}
