/*
 * Runs a Spark Streaming job that reads JSON strings from Kafka and walks each one down three
 * nested "data" objects to a spectrum node. For type 1 or 2 that node's encoded string of points
 * is turned into a list of [frequency, amplitude] pairs, put back into the tree, and the whole
 * message is republished through one Kafka producer per JVM. Type 1 messages go to the history
 * topic and all other types to the portal topic. The producer is a static field built under a
 * lock, in the driver by main and on an executor the first time a record needs it.
 */
package com.dorribex.spark.fbc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorribex.spark.util.JsonUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;

public class LiveAndHisSpectrumStreamingKafka {
	private static final Pattern SPACE = Pattern.compile(" ");
	//写入数据
	private static volatile KafkaProducer<Integer, String> producer;

	public static void main(String[] args) {
		try {
			String brokers = "192.168.22.200:9092,192.168.22.201:9092,192.168.22.202:9092";
			String topics = "topic_proxyToSpark_LiveAndHisSpectrum";

			// Only exactly two arguments override both brokers and topics; any other count keeps
			// the built-in defaults.
			if (args.length == 2) { brokers = args[0].trim(); topics  = args[1].trim(); }

			// Where initProducer has not run in a JVM (an executor), the flatMap builds the producer
			// on first use from these brokers.
			initProducer(brokers);
			final String producerBrokers = brokers;

			// Create context with a 200 millisecond batch interval
			SparkConf sparkConf = new SparkConf().setAppName("LiveAndHisSpectrumStreamingKafka");
			JavaStreamingContext jssc = new JavaStreamingContext(sparkConf,Durations.milliseconds(200));

			// 设置多个topic，需要把多个topic放置到set当中
			Set<String> topicsSet = new HashSet<>(Arrays.asList(topics.split(",")));
			

			// Create direct kafka stream with brokers and topics
			Map<String, Object> kafkaParams = new HashMap<>();
			kafkaParams.put("metadata.broker.list", brokers);// 配置kafka的broker地址
			kafkaParams.put("bootstrap.servers", brokers);
			kafkaParams.put("group.id", "topic_proxyToSpark_consumer");
			kafkaParams.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			kafkaParams.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
			kafkaParams.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
			// Caps the bytes fetched per request and per partition at 3,000,000, which bounds how
			// much one poll brings in for these large spectrum messages.
			kafkaParams.put("fetch.max.bytes", 3000000);
			kafkaParams.put("max.partition.fetch.bytes", 3000000);

			JavaInputDStream<ConsumerRecord<String, String>> exampleStream = KafkaUtils.createDirectStream(jssc,
					LocationStrategies.PreferConsistent(),
					ConsumerStrategies.<String, String>Subscribe(topicsSet, kafkaParams));

			// Extract the record values
			JavaDStream<String> lines = exampleStream.map(new Function<ConsumerRecord<String, String>, String>() {
				public String call(ConsumerRecord<String, String> line) throws Exception {
					return line.value();
				}
			});
            //transform
			lines.flatMap(new FlatMapFunction<String, String>() {

				public Iterator<String> call(String line) throws Exception {
					// Each level must be a JSON object holding "data"; a message that fails any
					// check is skipped and still yields "success".
					ObjectNode baseParent=(ObjectNode) JsonUtil.parse(line);
					if(baseParent.has("data")&&baseParent.get("data").isObject()){
						ObjectNode portalNode=(ObjectNode)baseParent.get("data");
						if(portalNode.has("data")&&portalNode.get("data").isObject()){
							ObjectNode fftNode=(ObjectNode)portalNode.get("data");
							if(fftNode.has("data")&&fftNode.get("data")!=null&&fftNode.has("type")&&fftNode.get("type")!=null){
								int type = fftNode.get("type").asInt();
								if(type==1||type==2){//全部实时显示
									// String.valueOf on a Jackson text node gives its JSON text
									// with the quotes included, which is why
									// decodeTwoComplementInteger strips double quotes.
									fftNode.putPOJO("data", TransforHistoryAndCurrentFBCData(String.valueOf(fftNode.get("data")),fftNode.get("startFreq").floatValue() ,fftNode.get("endFreq").floatValue()));
									// These are the same node objects already in the tree, so
									// putting them back changes nothing that the edit above has
									// not already changed.
									portalNode.put("data", fftNode);
									baseParent.put("data", portalNode);
									if(producer==null) initProducer(producerBrokers);
									sendMessage(JsonUtil.toJsonStr(baseParent),type);//实时热点图数据发往门户节点,历史数据发往历史服务节点
								}
							}
						}
					}
					// Each input line yields one "success", sent or not; print() is the output
					// action that makes Spark run this flatMap on every batch.
					return Arrays.asList("success").iterator();
				}
			}).print();

			// Start the computation
			jssc.start();
			jssc.awaitTermination();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/** 解析历史频谱和实时屏幕频谱 **/
	public static List<double[]> TransforHistoryAndCurrentFBCData(String data,float startFreq,float endFreq){
		// Starts as an empty list, so too few points or a failure part-way through returns the
		// pairs built so far rather than null.
		List<double[]> rtnList=null;
		try {
			rtnList=new ArrayList<double[]>();
			double[] item=null;
			StringTokenizer strToken=null;
			// The delimiter chosen here only sets the point count; the split below always uses
			// ':'. Example: "00:64:00:C8:FF:38" gives 6 tokens, so length is 3.
			if(data.lastIndexOf(".")>0){
				strToken=new StringTokenizer(data,".");
			}else if(data.lastIndexOf(":")>0){
				strToken=new StringTokenizer(data,":");
			}else{
				strToken=new StringTokenizer(data,".");
			}
			
			int length=strToken.countTokens()/2;//计算有效点数
			if(length>2){
				
				//计算beta值
				float beta = Float.parseFloat(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((endFreq-startFreq)/(length-1)));// 相邻两个点之间的间隔
				
				String[] pointsArr=data.split(":");
				double freq=0;
				double point=0;
				
				//解析频谱点
				for(int i=0;i<pointsArr.length;i=i+2){
					// Two consecutive tokens form one 4-hex-digit 16-bit value. An odd token count
					// makes pointsArr[i+1] throw, and the catch returns the pairs already added.
					point = decodeTwoComplementInteger(pointsArr[i]+pointsArr[i+1]);
					// The last pair is pinned to endFreq whatever the rounded step gives. With the
					// 3.33 example the points are 100, 103.33, 106.66 and 110.
					if(i==pointsArr.length-2){
						freq=endFreq;
					}else{
						freq = startFreq + beta * ((i/2));
					}
					
					// Points whose computed frequency falls outside [startFreq, endFreq] are
					// dropped.
					if(freq>=startFreq&&freq<=endFreq){
						item=new double[2];
						item[0] = round2(freq);
						// Amplitudes are carried in hundredths: raw "FF38" decodes to -200, giving
						// -2.00.
						item[1] = round2(point / 100d);
						rtnList.add(item);
					}
					
				}

				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtnList;
	}
	public static double round2(double value) {
		// new BigDecimal(double) takes the exact binary value, so HALF_UP applies to that value.
		// For example, 2.675 is stored slightly below that and rounds to 2.67.
		BigDecimal bd = new BigDecimal(value);
		BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return rounded.doubleValue();
	}


	/***
	 * <p>
	 * 说明：解码十六进制值为带符号十进制整数
	 * </p>
	 * 
	 * @param str
	 * @return 整型结果
	 */
	public static int decodeTwoComplementInteger(String str) {
		if (str.indexOf("\"") != -1) {
			str = str.replace("\"", "");
		}
		int src = Integer.valueOf(str, 16);
		// Reads the value as a 16-bit two's-complement number: "FF38" is 65336, which is above
		// 32767, so it becomes 65336 - 65536 = -200.
		return (src > 32767 ? (src - 65536) : src);
	}


	/**初始化消息生产者，每个JVM只建一个**/
	protected static synchronized void initProducer(String brokers) {
		// A later call is a no-op, and synchronized stops concurrent tasks from each building a
		// producer.
		if(producer!=null) return;
		Map<String, Object> pkafkaParams = new HashMap<>();
		pkafkaParams.put("bootstrap.servers", brokers);// 配置kafka的broker地址
		pkafkaParams.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		pkafkaParams.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		producer = new KafkaProducer<>(pkafkaParams);
	}

	/**生产消息**/
	protected static void sendMessage(String msg,int type) {
		String topics_producer="";
		// These brokers are used only if no producer exists yet when a message is sent.
		String brokers_producer="192.168.22.201:9092";
		if(type==1){
			topics_producer="topic_proxyToHistoryService";
		}else{
			topics_producer="topic_sparkToPortal";
		}

		if(producer==null) initProducer(brokers_producer);
		// The record has no key, so the producer's partitioner picks the partition; the send is
		// asynchronous and its result is not awaited.
		producer.send(new ProducerRecord<Integer, String>(topics_producer, msg));
	}

	// 定义一个Producer异步发送成功之后的回调类
	class DemoCallBack implements Callback {
		private final String message;

		public DemoCallBack(String message) {
			this.message = message;
		}

		/**
		 * A null metadata means the send failed, so the exception that came with it is printed.
		 */
		public void onCompletion(RecordMetadata metadata, Exception exception) {
			if (metadata == null) {
				exception.printStackTrace();
			}
		}

	}
}
