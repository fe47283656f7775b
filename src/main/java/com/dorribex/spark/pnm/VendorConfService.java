/*
 * Holds an in-memory JSON copy of the vendor table in conf/vendor.json under the working directory
 * and keeps it in step with the file in both directions. The constructor loads the file, creating
 * it with one default entry when it is absent, and update reloads when an Observable reports a
 * modification of vendor.json. add appends an entry and writes the file, while getVendors turns
 * the JSON back into VendorData objects. All state is static, so every instance and the static
 * methods share one document, mapper and file handle.
 */
package com.dorribex.spark.pnm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorribex.pnmlib.meta.PNMVendorDataMemUtil;
import com.dorribex.pnmlib.meta.VendorData;
import com.dorribex.spark.util.PNMVendorDataDBUtil;
import com.nms.util.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorConfService implements Observer {

    private static final Logger logger       = LoggerFactory.getLogger(VendorConfService.class);

    private static final String CONF_DIR     = System.getProperty("user.dir") + File.separator + "conf";
    private static final String FILE_NAME    = "vendor.json";                                    //vendor.json
    private static final String FILE_PATH    = CONF_DIR + File.separator + FILE_NAME;             //<user.dir>/conf/vendor.json

    private static File file;
    /**
     * Set only in the constructor, so save and add need one instance to have been built first.
     */
    private static ObjectMapper mapper;
    /**
     * Root document shaped as {"vendorData": [{name, oid, ampMax, nibbleType}, ...]}; it stays
     * null until a load or add fills it.
     */
    private static ObjectNode json;

    /**
     * True while save writes and for two seconds afterwards, and update ignores every event in
     * that window.
     */
    private static final AtomicBoolean noProcessWatchEvent = new AtomicBoolean();


    private static final String FIELD_VENDORDATA             = "vendorData";
    private static final String FIELD_VENDORDATA_NAME        = "name";
    private static final String FIELD_VENDORDATA_OID         = "oid";
    private static final String FIELD_VENDORDATA_AMPMAX      = "ampMax";
    private static final String FIELD_VENDORDATA_NIBBLETYPE  = "nibbleType";

    public VendorConfService() {

        noProcessWatchEvent.set(false);
        mapper = Convert.newObjectMapper(null);

        this.load();
        System.out.println("init json and display:");
        this.display();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument must be a WatchEvent whose context is a Path relative to the watched
        // directory, so comparing its string with the bare file name matches only vendor.json.
        WatchEvent watchEvent = (WatchEvent) arg;
        WatchEvent.Kind kind = watchEvent.kind();
        Path filePath  = (Path) watchEvent.context();

        // Only ENTRY_MODIFY counts, so creating or deleting the file does not trigger a reload.
        if(!noProcessWatchEvent.get() && filePath.toString().equals(FILE_NAME) && kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)){
            logger.info(String.format("[%s] have a [%s] event and refresh cache object%n", filePath, kind.name()));
            this.load();
            this.display();
        }
    }

    /**
     * Brings json in line with the file through four cases. A missing file creates a default
     * document and saves it, and an empty file is filled from PNMVendorDataMemUtil only when
     * nothing is loaded yet. The first non-empty read replaces json wholesale, and later reads
     * merge by OID into the existing arrays.
     */
    public void load() {

        try {
            file = new File(FILE_PATH);

            if(!file.exists()){  //no exist file,then create a new one
                json = Convert.newObject();

                json.putArray(FIELD_VENDORDATA);

                ArrayNode arrayNodeTemp_vendorData = (ArrayNode)json.get(FIELD_VENDORDATA);
                ObjectNode objectNodeTemp_vendorData = Convert.newObject();
                objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NAME,"PBN");
                objectNodeTemp_vendorData.put(FIELD_VENDORDATA_OID,PNMVendorDataDBUtil.CableModemVendorOID_PBN);
                objectNodeTemp_vendorData.put(FIELD_VENDORDATA_AMPMAX,PNMVendorDataDBUtil.CM_MAX_COE_AMPLITUDE_32767);
                objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NIBBLETYPE,PNMVendorDataDBUtil.CM_NIBBLE_TYPE_4);

                arrayNodeTemp_vendorData.add(objectNodeTemp_vendorData);


                // save writes through the file field set just above, so this call creates
                // vendor.json with the default content.
                save();

                return;
            }

            if(!file.exists() || !file.isFile())
                return;

            //check file size
            if(file.length()==0){
                //assign file content
                PNMVendorDataMemUtil pmu = new PNMVendorDataMemUtil();
                List<VendorData> list = pmu.loadVendorData();

                if(json==null){
                    json = Convert.newObject();

                    json.putArray(FIELD_VENDORDATA);

                    ArrayNode arrayNodeTemp_vendorData = (ArrayNode)json.get(FIELD_VENDORDATA);
                    for(VendorData vm : list) {
                        ObjectNode objectNodeTemp_vendorData = Convert.newObject();
                        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NAME, vm.Name);
                        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_OID, vm.OID);
                        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_AMPMAX, vm.AmpMax);
                        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NIBBLETYPE, vm.NibbleType);

                        arrayNodeTemp_vendorData.add(objectNodeTemp_vendorData);
                    }

                    save();
                    return;
                }
                return;
            }

            if(json==null) {//init
                // If parsing yields null, json stays null, which display reports as a load failure
                // and getVendors passes on as null.
                json = (ObjectNode) Convert.parse(new FileInputStream(file));

            }else{
                ObjectNode root = (ObjectNode)Convert.parse(new FileInputStream(file));
                if(root==null){
                    logger.error(FILE_PATH + " content no valid!");
                    return ;
                }

                //compare
                if(root.has(FIELD_VENDORDATA)) {
                    ArrayNode tempArray = (ArrayNode) root.get(FIELD_VENDORDATA);
                    ArrayNode curArray = (ArrayNode) json.get(FIELD_VENDORDATA);

                    //delete
                    List<ObjectNode> removeTempArray = new ArrayList<ObjectNode>();
                    if (tempArray.size() > 0) {
                        for (int j = 0; j < curArray.size(); j++) {
                            ObjectNode curObjectNode = (ObjectNode) curArray.get(j);

                            boolean existSign = false;
                            int tempIndex = 0;
                            for (int i = 0; i < tempArray.size(); i++) {
                                ObjectNode tempObjectNode = (ObjectNode) tempArray.get(i);

                                // A match copies ampMax and nibbleType but keeps the cached name,
                                // then drops the file entry from tempArray so only new OIDs
                                // remain. Example: a cache [A,B] and a file [B,C] mark A for
                                // removal, update B and append C, ending as [B,C].
                                if (curObjectNode.get(FIELD_VENDORDATA_OID).equals(tempObjectNode.get(FIELD_VENDORDATA_OID))) {
                                    curObjectNode.put(FIELD_VENDORDATA_AMPMAX, tempObjectNode.get(FIELD_VENDORDATA_AMPMAX).asInt());
                                    curObjectNode.put(FIELD_VENDORDATA_NIBBLETYPE, tempObjectNode.get(FIELD_VENDORDATA_NIBBLETYPE).asInt());

                                    existSign = true;
                                    tempIndex = i;
                                    break;
                                }

                            }

                            if(existSign){
                                tempArray.remove(tempIndex);
                            }else{
                                // Entries are only collected here because removing from curArray
                                // inside the loop over it would shift indices and skip elements.
                                removeTempArray.add(curObjectNode);
                            }
                        }

                        //delete
                        for(int x=0;x<removeTempArray.size();x++) {
                            JsonNode remainTemp = removeTempArray.get(x);

                            for (int m = 0; m < curArray.size(); m++) {
                                JsonNode remainX = curArray.get(m);
                                // Removes the first cached entry whose OID text equals that of the
                                // marked entry.
                                if (remainTemp.get(FIELD_VENDORDATA_OID).asText().equals(remainX.get(FIELD_VENDORDATA_OID).asText())) {
                                    curArray.remove(m);
                                    break;
                                }
                            }

                        }

                        //add
                        for(int y=0;y<tempArray.size();y++) {
                            JsonNode addTemp = tempArray.get(y);

                            curArray.add(addTemp);
                        }
                    }
                }

            }

        } catch (FileNotFoundException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Rewrites the whole file from json. The flag stays set for two seconds after close so that
     * update skips the modify event this write produces even if it arrives late, and the calling
     * thread blocks for that time.
     */
    public static void save() {
        try {
            noProcessWatchEvent.set(true);
            FileOutputStream fos = new FileOutputStream(file);
            try{
                mapper.writeValue(fos, json);
            }catch(Throwable e){
                // Wrapping sends any write failure to the outer catch, which logs it and clears
                // the flag; the finally block still closes the stream first.
                throw new RuntimeException(e);
            }finally{
                fos.close();
            }

            Thread.sleep(2000);
            noProcessWatchEvent.set(false);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Clearing the flag here stops a failed write from blocking all later reloads.
            noProcessWatchEvent.set(false);
        }
    }

    public void display() {
        if (json != null) {
            logger.info(Convert.toJson(json));
        } else {
            logger.error("vendor.json load failure!");
        }
    }

    /**
     * Builds a fresh list of new VendorData objects on each call, so changing them does not alter
     * json; returns null rather than an empty list when nothing is loaded.
     */
    public static List<VendorData> getVendors(){
        if (json == null) {
            return null;
        }

        ArrayNode arrayNode_vd = (ArrayNode) json.get(FIELD_VENDORDATA);
        ArrayList<VendorData> vendorDataList = new ArrayList<VendorData>(arrayNode_vd.size());

        arrayNode_vd.forEach((JsonNode jsonNode) ->{
            VendorData vd = new VendorData();
            vd.Name = jsonNode.get(FIELD_VENDORDATA_NAME).asText();
            vd.OID = jsonNode.get(FIELD_VENDORDATA_OID).asText();
            vd.AmpMax = jsonNode.get(FIELD_VENDORDATA_AMPMAX).asInt();
            vd.NibbleType = jsonNode.get(FIELD_VENDORDATA_NIBBLETYPE).asInt();
            vendorDataList.add(vd);
        } );

        return vendorDataList;
    }

    /**
     * Appends without checking for an existing OID, so a repeated OID gives two entries; a null vd
     * is logged and ignored.
     */
    public static void add(VendorData vd) {
        if(vd == null){
            logger.info("add vendor configuration failure,vendorData object is null");
            return ;
        }


        if (json == null) {
            json = Convert.newObject();
        }

        if(!json.has(FIELD_VENDORDATA))
            json.putArray(FIELD_VENDORDATA);

        ArrayNode arrayNodeTemp_vendorData = (ArrayNode)json.get(FIELD_VENDORDATA);
        ObjectNode objectNodeTemp_vendorData = Convert.newObject();
        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NAME,vd.Name);
        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_OID,vd.OID);
        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_AMPMAX,vd.AmpMax);
        objectNodeTemp_vendorData.put(FIELD_VENDORDATA_NIBBLETYPE,vd.NibbleType);

        arrayNodeTemp_vendorData.add(objectNodeTemp_vendorData);

        // Every add writes the file at once and, through save, waits two seconds before returning.
        save();
    }
}
