/*
 * Runs a Spark Streaming job that reads JSON spectrum messages from Kafka and, for type 3, decodes
 * the binary sample payload into integers. The samples are cut into 256-point windows and passed
 * through CalculateFFT, one frame per window. Frames are grouped by a count derived from
 * periodTime, and each group produces a per-bin maximum, a first frame, and running per-source
 * maximum and minimum. The running values are kept in static concurrent maps keyed by host, slot
 * and port. calculateXliveSpectrum turns these four series into [frequency, value] pairs spanning
 * 7.5 around the centre frequency and sends them through a shared per-JVM producer.
 */
package com.dorribex.spark.fbc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorribex.spark.util.CalculateFFT;
import com.dorribex.spark.util.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

public class XLiveSpectrumStreamingKafka {
	private static final Pattern SPACE = Pattern.compile(" ");
	private static volatile KafkaProducer<Integer, String> producer;



	/**
	 * The running per-bin maximum for each source. Because it is static it survives across
	 * batches, but only within one JVM, so each executor keeps its own.
	 */
	public static Map<String,List<Double>> maxMap=new ConcurrentHashMap<String,List<Double>>();
	/**
	 * The running per-bin minimum, kept the same way as maxMap.
	 */
	public static Map<String,List<Double>> minMap=new ConcurrentHashMap<String,List<Double>>();

	public static void main(String[] args) {


		try {
			String brokers = "192.168.22.200:9092,192.168.22.201:9092,192.168.22.202:9092";
			String topics = "topic_proxyToSpark_XLiveSpectrum";

			if (args.length == 2) { brokers = args[0].trim(); topics  = args[1].trim(); }

			initProducer(brokers);
			// An executor, where initProducer has not run, builds its producer from these brokers.
			final String producerBrokers = brokers;

			// Create context with a 300 millisecond batch interval
			SparkConf sparkConf = new SparkConf().setAppName("XLiveSpectrumStreamingKafka");
			// Batches every 300 milliseconds.
			JavaStreamingContext jssc = new JavaStreamingContext(sparkConf,Durations.milliseconds(300));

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
					ObjectNode baseParent=(ObjectNode) JsonUtil.parse(line);
					if(baseParent.has("data")&&baseParent.get("data").isObject()){
						ObjectNode portalNode=(ObjectNode)baseParent.get("data");
						if(portalNode.has("data")&&portalNode.get("data").isObject()){
							ObjectNode fftNode=(ObjectNode)portalNode.get("data");
							if(fftNode.has("data")&&fftNode.get("data")!=null&&fftNode.has("type")&&fftNode.get("type")!=null){
								int type = fftNode.get("type").asInt();
								if(type==3){//x实时频谱数据
									// Jackson's binaryValue returns the raw bytes of a binary node
									// or the base64-decoded bytes of a text node.
									byte[] data=fftNode.get("data").binaryValue();
									// Read with asInt, so a fractional centre frequency is
									// truncated before it is widened to float.
									float centerFreq=fftNode.get("centerFreq").asInt();
									int periodTime=fftNode.get("periodTime").asInt();
									int length=fftNode.get("length").asInt();
									int binNum=fftNode.get("binNum").asInt();//进行fft操作前所需的点数n
									String hostip=fftNode.get("hostip").asText();
									String slot=fftNode.get("slot").asText();
									String port=fftNode.get("port").asText();
									// This host-slot-port key selects the running max and min
									// lists for the source.
									String appId=hostip+"-"+slot+"-"+port;

									//普通fft
									if(producer==null) initProducer(producerBrokers);
                                    TransforInBandFBCData(data,centerFreq,periodTime,length,type,fftNode,portalNode,baseParent,appId,binNum);
								}
							}
						}
					}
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

	/**
	 * Turns one payload into FFT frames, groups them into windows, updates the running extremes in
	 * maxMap and minMap, and calls calculateXliveSpectrum once per full window. Any exception is
	 * printed, and the rest of the payload is dropped.
	 */
	public static void TransforInBandFBCData(byte[] data,float centerFreq,int periodTime,int length,int type,ObjectNode fftNode,ObjectNode portalNode,ObjectNode baseParent,String appId,int binNum){
		
		
		List<List<Double>> yFrame=new ArrayList<>();
		List<List<Double>> hFrame=new ArrayList<>();
		List<List<Double>> fftdata=new ArrayList<>();
		
		List<List<Double>> cache=new ArrayList<>();
		
		int fftNum=256;//fft运算的点数
		long t1=System.currentTimeMillis();
		try {
			//步骤3：将频域数据中的每一帧频谱转实数
			Long[] indata=new Long[length/4];
			int n=0;
			for(int i=0;i<data.length;i=i+4){
				byte[] b_temp=new byte[4];
				for(int j=0;j<4;j++){
					b_temp[j]=data[i+j];
				}
				indata[n]=CalculateFFT.decodeTwoComplementInteger(CalculateFFT.byte2HexStr(b_temp));
				n++;
			}
			
			
            System.out.println("data.length==="+indata.length);//输出频谱点数
			
			//步骤四，将时域中的点分为两部分
			for(int k=0;k<indata.length;k=k+(4096*2)){
				Long hs1[]=new Long[4096];
				Long gs1[]=new Long[4096];
				
				int q1=0,q2=0;
				for(int j=0;j<(4096*2);j++){//4096:频域宽度  hs1的偶数点，gs1的奇数点
					 if(j%2==0) hs1[q1++]=indata[k+j];//hs1从0开始计数
					 else gs1[q2++]=indata[k+j];//gs1从0开始计数
				}
				
				//步骤五：将时域上的VirBW/2 点进行分偶FFT
				
				for(int m=0;m<hs1.length;m=m+fftNum){
					Long hs2[]=new Long[fftNum/2];
					Long gs2[]=new Long[fftNum/2];
										
					int q3=0,q4=0;
					// Within a window, hs2 takes hs1[m], hs1[m+2], … and gs2 takes gs1[m+1],
					// gs1[m+3], …, 128 values each.
					for(int n1=0;n1<fftNum;n1++){
						if(n1%2==0) hs2[q3++]=hs1[m+n1];//hs1从0开始计数
						else gs2[q4++]=gs1[m+n1];
					}
					double[] temp=CalculateFFT.Calculate(hs2, gs2);//调用函数，对时域的hs,gs进行FFT变换
					//转换成yFrame
					List<Double> yyframe=CalculateFFT.TransforInBandFBCData(temp);
					fftdata.add(yyframe);
				}//for2
			}
			
			if(fftdata!=null && fftdata.size()>0){
				//缓存帧数阈值
				float lCntValue=fftdata.size()*(periodTime/1000f);
				for(int tt=0;tt<fftdata.size();tt++){
					int tts=1;
					//缓存数据list
					cache.add(fftdata.get(tt));
					if(cache.size()>=lCntValue){
						//实时数据
						//计算hFrame
						List<Double> hFrameList=new ArrayList<>();
						List<Double> hFrameMinList=new ArrayList<>();
						double rowMax=0;
						//求列最大值，及第一次用的列最小值
						for(int x=0;x<cache.get(0).size();x++){
							rowMax=cache.get(0).get(x);
							double colMin=rowMax;
							for(int y=0;y<cache.size();y++){
								double data1=cache.get(y).get(x);
								if(data1>=rowMax){
									rowMax=data1;
								}
								colMin=Math.min(colMin,data1);
							}
							hFrameList.add(rowMax);
							hFrameMinList.add(colMin);
						}
						// h is the window's per-bin maximum, and y is the window's first frame.
						hFrame.clear();
						hFrame.add(hFrameList);
						//y帧
						yFrame.clear();
						yFrame.add(cache.get(0));
						//calculate Max hFrame and MinhFrame
						//实时Max hFrame，更新实时最大
						List<Double> maxF=new ArrayList<>();
						List<Double> minF=new ArrayList<>();
						double rowMax1=0;
						List<Double> currentMax=new ArrayList<>();
						List<Double> currentMin=new ArrayList<>();
						if(maxMap.containsKey(appId)){
							currentMax=maxMap.get(appId);
							// When the bin count changes, the stored list is emptied in place, so
							// the branch below treats the source as new and replaces it with this
							// window's values.
							if(currentMax.size()!=cache.get(0).size()){
								currentMax.clear();
							}
						}
						//求列最大值
						if(currentMax!=null&&currentMax.size()>0){
							for(int x=0;x<currentMax.size();x++){
								rowMax1=currentMax.get(x);
								for(int y=0;y<cache.size();y++){
									double data2=cache.get(y).get(x);
									if(data2>=rowMax1){
										rowMax1=data2;
									}
								}
								maxF.add(rowMax1);
							}
							if(maxMap.containsKey(appId)){
								maxMap.replace(appId, maxF);
							}else{
								maxMap.put(appId, maxF);
							}
							// The map already holds maxF, so clearing the old list leaves the
							// stored maximum untouched.
							currentMax.clear();
						}else{//第一次
							if(maxMap.containsKey(appId)){
								// A new source starts from the window's maximum list, the same
								// object sent as h.
								maxMap.replace(appId, hFrameList);
							}else{
								maxMap.put(appId, hFrameList);
							}
						}//当前最大
						
						//Min hFrame	
						double rowMin=0;							
						if(minMap.containsKey(appId)){
							currentMin=minMap.get(appId);
							if(currentMin.size()!=cache.get(0).size()){
								currentMin.clear();
							}
						}
						//求列最小值
						if(currentMin!=null&&currentMin.size()>0){
							for(int x=0;x<currentMin.size();x++){
								rowMin=currentMin.get(x);
								for(int y=0;y<cache.size();y++){
									double data3=cache.get(y).get(x);
									if(data3<=rowMin){
										rowMin=data3;
									}
								}
								minF.add(rowMin);
							}
							
							if(minMap.containsKey(appId)){
								minMap.replace(appId, minF);
							}else{
								minMap.put(appId, minF);
							}
							
							currentMin.clear();

						}else{//第一次
							if(minMap.containsKey(appId)){
								minMap.replace(appId, hFrameMinList);
							}else{
								minMap.put(appId, hFrameMinList);
							}
						}//当前最小
						
						//计算xLiveSpectrum				
						currentMax=maxMap.get(appId);
						currentMin=minMap.get(appId);
						// String.valueOf of the float centre gives text such as "100.0", which is
						// parsed back to a double downstream.
						calculateXliveSpectrum(fftNode,portalNode,baseParent,String.valueOf(centerFreq),yFrame,hFrame,currentMax,currentMin,type);
						
						//累积数据清空cache
						cache.clear();
					}
					
					tts++;
					if(tts==fftdata.size()){
						fftdata.clear();
					}
				}//求一帧中最大列max,和min	
			}
			
			long t2=System.currentTimeMillis();
			System.out.println("====t2-t1======"+(t2-t1));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Builds four [frequency, value] series (h, max, min, y) over the 7.5-wide display band,
	 * writes them into the message tree as the spectrum node's data, and publishes it. maxhFrame,
	 * minhFrame and yFrame's first row need at least as many entries as hFrame's first row.
	 */
	public static void calculateXliveSpectrum(ObjectNode fftNode,ObjectNode portalNode,ObjectNode baseParent,String centerFreq,List<List<Double>> yFrame,List<List<Double>> hFrame,List<Double> maxhFrame,List<Double> minhFrame,int type){
		try {
            System.out.println("++++++++++send Xlive Spectrum Message+++++++++"+hFrame.get(0).size());
			
			//显示带宽
			double sBW=7.5;
			// Example: centre 100.0 gives a band from 96.25 to 103.75.
			double startFreq=round2(Double.parseDouble(centerFreq)-(sBW/2));
			double endFreq=round2(Double.parseDouble(centerFreq)+(sBW/2));
			//y点
			List<double[]> max_y=new ArrayList<double[]>();
			List<double[]> min_y=new ArrayList<double[]>();
			List<double[]> h_y=new ArrayList<double[]>();
			List<double[]> y=new ArrayList<double[]>();
			if(hFrame!=null && hFrame.size()>0){
				for(int i=0;i<hFrame.get(0).size();i++){
					// The step is round4(7.5 / (bins - 1)). With 129 bins it is 0.0586, so the
					// last point is 96.25 + 7.5008, which rounds to 103.75. A single bin makes the
					// step infinite, BigDecimal rejects it, and the catch drops the message.
					double freq=round2(startFreq+(i*(round4(sBW/(hFrame.get(0).size()-1)))));
					
					double[] item;
					item=new double[2];
					item[0]=freq;
					item[1]=round2(maxhFrame.get(i));
					max_y.add(item);
					//min
					item=new double[2];
					item[0]=freq;
					item[1]=round2(minhFrame.get(i));
					min_y.add(item);
					//当前
					item=new double[2];
					item[0]=freq;
					item[1]=round2(hFrame.get(0).get(i));
					h_y.add(item);
					//实时
					item=new double[2];
					item[0]=freq;
					item[1]=round2(yFrame.get(0).get(i));
					y.add(item);
					
				}
				ObjectNode	xLiveSpectrumObjectNode=JsonUtil.newObject();
				xLiveSpectrumObjectNode.putPOJO("h", h_y);//柱状频谱;
				xLiveSpectrumObjectNode.putPOJO("max", max_y);//历史最大频谱值;
				xLiveSpectrumObjectNode.putPOJO("min", min_y);//历史最小频谱值;
				xLiveSpectrumObjectNode.putPOJO("y", y);//当前最新频点幅度，频谱曲线
				//放置到baseParent对象当中并保存
				fftNode.putPOJO("data", xLiveSpectrumObjectNode);
				portalNode.putPOJO("data", fftNode);
				baseParent.putPOJO("data", portalNode);
				//输出结果发往kafka 的MessageQueue
				sendMessage(JsonUtil.toJsonStr(baseParent),type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static double round2(double value) {
		BigDecimal bd = new BigDecimal(value);
		BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return rounded.doubleValue();
	}
	/**
	 * Same exact-binary HALF_UP rounding as round2, but to four decimals.
	 */
	public static double round4(double value) {
		BigDecimal bd = new BigDecimal(value);
		BigDecimal rounded = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
		return rounded.doubleValue();
	}


	public static int decodeTwoComplementInteger(String str) {
		if (str.indexOf("\"") != -1) {
			str = str.replace("\"", "");
		}
		int src = Integer.valueOf(str, 16);
		// 16-bit two's complement: "FF38" gives 65336 - 65536 = -200.
		return (src > 32767 ? (src - 65536) : src);
	}


	/**初始化消息生产者，每个JVM只建一个**/
	protected static synchronized void initProducer(String brokers) {
		// Later calls do nothing once a producer exists; the lock lets only one thread build it.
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
		String brokers_producer="192.168.22.201:9092";
		// This job only sends type 3, so its messages go to the portal topic.
		if(type==1){
			topics_producer="topic_proxyToHistoryService";
		}else{
			topics_producer="topic_sparkToPortal";
		}

		if(producer==null) initProducer(brokers_producer);
		// Sent without a key, asynchronously, and without waiting for the result.
		producer.send(new ProducerRecord<Integer, String>(topics_producer, msg));
	}

	// 定义一个Producer异步发送成功之后的回调类
	class DemoCallBack implements Callback {
		private final String message;

		public DemoCallBack(String message) {
			this.message = message;
		}

		public void onCompletion(RecordMetadata metadata, Exception exception) {
			// A null metadata marks a failed send, so its exception is printed.
			if (metadata == null) {
				exception.printStackTrace();
			}
		}

	}
}
