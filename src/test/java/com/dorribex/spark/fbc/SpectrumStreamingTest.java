/*
 * Runs each streaming job's main on its own thread against a local Kafka broker, feeds captures
 * into a fresh input topic and reads the job's JSON replies from its output topic. The answers
 * helper owns the whole cycle. It creates the input topic, starts the job, and resends the
 * messages until a reply carrying the test's id appears. It then collects the requested number of
 * replies and always stops the active StreamingContext. The two tests check the frequency and
 * level pairs that each spectrum type produces.
 */
package com.dorribex.spark.fbc;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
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

	/** Starts the job, sends the messages until the first answers (same id) show up, then stops the job. */
	private static List<JsonNode> answers(TestSupport.Job main, String inputTopic, String outputTopic, String id, int count, String... messages)
			throws Exception {
		Properties producerProps = new Properties();
		producerProps.put("bootstrap.servers", BROKER);
		Properties consumerProps = new Properties();
		consumerProps.put("bootstrap.servers", BROKER);
		// A group per id, starting at the earliest offset, so replies written before the
		// consumer's partitions are assigned are still read, and offsets from other runs do not
		// interfere.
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
					// Runnable cannot throw checked exceptions; the wrapped failure ends the
					// thread, and the loop below then stops and reports that the job ended.
					throw new IllegalStateException(e);
				}
			});
			job.start();
			try {
				List<JsonNode> answers = new ArrayList<JsonNode>();
				long deadline = System.currentTimeMillis() + 120000;
				while (System.currentTimeMillis() < deadline && job.isAlive()) {
					// Messages are resent on each pass until the first matching reply arrives,
					// since the job may not be consuming yet when the first sends go out.
					for (int m = 0; answers.isEmpty() && m < messages.length; m++)
						producer.send(new ProducerRecord<String, String>(inputTopic, messages[m])).get();
					for (ConsumerRecord<String, String> record : consumer.poll(3000))
						if (record.value().contains(id))
							answers.add(JsonUtil.parse(record.value()).get("data").get("data"));
					if (answers.size() >= count)
						return answers.subList(0, count);
				}
				throw new AssertionError(job.isAlive() ? "no answer on " + outputTopic : "the job ended");
			} finally {
				// Waits for the job to register its context before stopping it, or a context
				// created after the stop would keep running; stop(true, false) also stops the
				// SparkContext without waiting for batches to finish.
				while (StreamingContext.getActive().isEmpty() && job.isAlive())
					Thread.sleep(100);
				if (StreamingContext.getActive().isDefined())
					StreamingContext.getActive().get().stop(true, false);
				job.join(60000);
			}
		}
	}

	/** Its data is no object: the jobs skip it and go on. */
	private static final String NO_DATA = "{\"data\":null}";

	private static String message(String id, String fft) {
		return "{\"id\":\"" + id + "\",\"data\":{\"data\":" + fft + "}}";
	}

	@Test
	public void liveAndHistorySpectraBecomeFrequencyLevelPairs() throws Exception {
		String input = "spectrum-" + UUID.randomUUID();
		String[] args = { BROKER, input };
		for (int type = 1; type <= 2; type++) {
			String id = UUID.randomUUID().toString();
			// Start and end frequencies 5 and 65 with four points give a step of (65 - 5) / 3 =
			// 20, hence 5, 25, 45 and 65 in the expected pairs.
			String fft = "{\"type\":" + type + ",\"startFreq\":5,\"endFreq\":65,\"data\":\"00:64:FF:38:01:2C:00:00\"}";
			JsonNode data = answers(() -> LiveAndHisSpectrumStreamingKafka.main(args), input,
					type == 1 ? "topic_proxyToHistoryService" : "topic_sparkToPortal", id, 1, NO_DATA, message(id, fft)).get(0);
			assertEquals("[[5.0,1.0],[25.0,-2.0],[45.0,3.0],[65.0,0.0]]", data.get("data").toString());
		}
	}

	@Test
	public void liveCaptureBecomesTheFourCurvesWithTheRunningMaximumAndMinimum() throws Exception {
		// 16 windows of 512 samples, window w at the constant level 100·(w+1); a period of 300 ms
		// makes 4.8 windows an emission: windows 0-4, 5-9 and 10-14, each louder than the one before
		ByteBuffer samples = ByteBuffer.allocate(32768);
		// 8192 four-byte big-endian samples fill the 32768 bytes that the length field states; t /
		// 512 makes each window of 512 samples one constant level.
		for (int t = 0; t < 8192; t++)
			samples.putInt(100 * (t / 512 + 1));
		String input = "xlive-" + UUID.randomUUID();
		String id = UUID.randomUUID().toString();
		String fft = "{\"type\":3,\"centerFreq\":100,\"periodTime\":300,\"length\":32768,\"binNum\":256,\"hostip\":\"127.0.0.1\","
				+ "\"slot\":\"1\",\"port\":\"" + id + "\",\"data\":\"" + Base64.getEncoder().encodeToString(samples.array()) + "\"}";

		List<JsonNode> emissions = answers(() -> XLiveSpectrumStreamingKafka.main(new String[] { BROKER, input }), input,
				"topic_sparkToPortal", id, 3, NO_DATA, message(id, fft));

		double[] h = { 102.14, 108.16, 111.69 };
		double[] y = { 88.16, 103.73, 108.99 };
		for (int e = 0; e < 3; e++) {
			JsonNode data = emissions.get(e).get("data");
			for (String curve : new String[] { "h", "max", "min", "y" }) {
				assertEquals(curve, 256, data.get(curve).size());
				// Every curve spans 96.25 to 103.75 around centre 100 in 256 points; bin 128 sits
				// at 96.25 + 128 * 7.5 / 255 ≈ 100.0147, which the test expects as exactly 100.01.
				assertEquals(96.25, data.get(curve).get(0).get(0).asDouble(), 1e-9);
				assertEquals(103.75, data.get(curve).get(255).get(0).asDouble(), 1e-9);
			}
			// the 0 Hz bin: the running maximum follows the rising level, the minimum keeps window 0
			assertEquals(100.01, data.get("h").get(128).get(0).asDouble(), 1e-9);
			assertEquals(h[e], data.get("h").get(128).get(1).asDouble(), 1e-9);
			assertEquals(y[e], data.get("y").get(128).get(1).asDouble(), 1e-9);
			assertEquals(h[e], data.get("max").get(128).get(1).asDouble(), 1e-9);
			assertEquals(y[0], data.get("min").get(128).get(1).asDouble(), 1e-9);
		}
	}
}
