/*
 * Collects crash details in five sections (data, device, firmware, network, app) and turns them
 * into one JSON string with parseToJsonString. Each section getter creates an empty section on
 * first use under the Crash lock, so the serializer never meets a null section and every section
 * key appears in its output. Fields are filled through each section's own synchronized setters,
 * which lock that section object rather than the Crash. The sections are inner classes, so code
 * outside Crash creates them from an instance, as in crash.new Data().
 */
package com.galrerel.geeveeapp.db.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Crash {

    private Data data;
    private Device device;
    private Firmware firmware;
    private Network network;
    private App app;

    /**
     * Creating the section on demand lets callers chain getData().setMessage(...) without a null
     * check; holding the Crash lock makes two threads calling this at once get the same Data.
     */
    public synchronized Data getData() {
        if(this.data == null) {
            this.data = new Data();
        }
        return this.data;
    }
    /**
     * Replaces the whole section; passing null just makes the next getData() build a fresh empty
     * one.
     */
    public synchronized void setData(Data data) {
        this.data = data;
    }


    public synchronized Device getDevice() {
        if(this.device == null) {
            this.device = new Device();
        }
        return this.device;

    }
    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    public synchronized Firmware getFirmware() {
        if(this.firmware == null) {
            this.firmware = new Firmware();
        }
        return this.firmware;
    }

    public synchronized void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

    public synchronized Network getNetwork() {
        if(this.network == null) {
            this.network = new Network();
        }
        return this.network;
    }

    public synchronized void setNetwork(Network network) {
        this.network = network;
    }

    public synchronized App getApp() {
        if(this.app == null) {
            this.app = new App();
        }
        return this.app;
    }

    public synchronized void setApp(App app) {
        this.app = app;
    }

    /**
     * Builds one JSONObject per section and stores it under the section key in the outer object,
     * then returns the outer object's text.
     */
    public String parseToJsonString() throws JSONException {
        JSONObject crashJSONObject = new JSONObject();
        JSONObject dataJSON = new JSONObject();
        // org.json drops a key whose value is null, so a field never set is missing from its
        // section rather than written as null.
        dataJSON.put("message", this.getData().getMessage());
        dataJSON.put("trace", this.getData().getTrace());
        dataJSON.put("cause", this.getData().getCause());
        // The section is stored as its toString() text, so a reader sees an escaped JSON string
        // under "data" and must parse it again; device, network and app are stored the same way.
        crashJSONObject.put("data",dataJSON.toString());
        JSONObject deviceJSON = new JSONObject();
        deviceJSON.put("brand",this.getDevice().getBrand());
        deviceJSON.put("device", this.getDevice().getDevice());
        deviceJSON.put("model", this.getDevice().getModel());
        deviceJSON.put("id", this.getDevice().getId());
        deviceJSON.put("product", this.getDevice().getProduct());
        crashJSONObject.put("device", deviceJSON.toString());
        JSONObject firmwareJSON = new JSONObject();
        firmwareJSON.put("sdk", this.getFirmware().getSdk());
        firmwareJSON.put("release", this.getFirmware().getRelease());
        firmwareJSON.put("incremental", this.getFirmware().getIncremental());
        // Firmware goes in as a JSONObject, not as text, so it stays a nested object in the
        // output.
        crashJSONObject.put("firmware",firmwareJSON);
        JSONObject networkJSON = new JSONObject();
        networkJSON.put("provider", this.getNetwork().getProvider());
        networkJSON.put("country", this.getNetwork().getCountry());
        networkJSON.put("type", this.getNetwork().getType());
        networkJSON.put("active_status", this.getNetwork().getActive_status());
        networkJSON.put("active_type", this.getNetwork().getActive_type());
        crashJSONObject.put("network", networkJSON.toString());
        JSONObject appJSON = new JSONObject();
        appJSON.put("number", this.getApp().getNumber());
        appJSON.put("version", this.getApp().getVersion());
        crashJSONObject.put("app",appJSON.toString());

        // With only message "boom" set, this returns, key order aside,
        // {"data":"{\"message\":\"boom\"}","device":"{}","firmware":{},"network":"{}","app":"{}"}.
        return crashJSONObject.toString();
    }

    /**
     * Message, trace and cause of the crash. Each accessor locks this Data object, which makes a
     * write visible to later reads from other threads but does not make several setter calls one
     * atomic step.
     */
    public class Data  {
        private String message;
        private String trace;
        private String cause;

        public synchronized String getMessage() {
            return message;
        }
        public synchronized void setMessage(String message) {
            this.message = message;
        }
        public synchronized String getTrace() {
            return trace;
        }
        public synchronized void setTrace(String trace) {
            this.trace = trace;
        }
        public synchronized String getCause() {
            return cause;
        }
        public synchronized void setCause(String cause) {
            this.cause = cause;
        }

    }
    /**
     * Five strings about the hardware, each written by parseToJsonString under a key equal to its
     * field name.
     */
    public class Device  {
        private String brand;
        private String device;
        private String model;
        private String id;
        private String product;

        public synchronized String getBrand() {
            return brand;
        }
        public synchronized void setBrand(String brand) {
            this.brand = brand;
        }
        public synchronized String getDevice() {
            return device;
        }
        public synchronized void setDevice(String device) {
            this.device = device;
        }
        public synchronized String getModel() {
            return model;
        }
        public synchronized void setModel(String model) {
            this.model = model;
        }
        public synchronized String getId() {
            return id;
        }
        public synchronized void setId(String id) {
            this.id = id;
        }
        public synchronized String getProduct() {
            return product;
        }
        public synchronized void setProduct(String product) {
            this.product = product;
        }

    }
    /**
     * Firmware strings; sdk is kept as a String, so it is written as a JSON string, not a number.
     */
    public class Firmware {
        private String sdk;
        private String release;
        private String incremental;

        public synchronized String getSdk() {
            return sdk;
        }
        public synchronized void setSdk(String sdk) {
            this.sdk = sdk;
        }
        public synchronized String getRelease() {
            return release;
        }
        public synchronized void setRelease(String release) {
            this.release = release;
        }
        public synchronized String getIncremental() {
            return incremental;
        }
        public synchronized void setIncremental(String incremental) {
            this.incremental = incremental;
        }

    }
    /**
     * Network fields; active_status and active_type are written under those exact underscored
     * keys.
     */
    public class Network {
        private String provider;
        private String country;
        private String type;
        private String active_status;
        private String active_type;

        public synchronized String getProvider() {
            return provider;
        }

        public synchronized void setProvider(String provider) {
            this.provider = provider;
        }

        public synchronized String getCountry() {
            return country;
        }

        public synchronized void setCountry(String country) {
            this.country = country;
        }

        public synchronized String getType() {
            return type;
        }

        public synchronized void setType(String type) {
            this.type = type;
        }

        public synchronized String getActive_status() {
            return active_status;
        }

        public synchronized void setActive_status(String active_status) {
            this.active_status = active_status;
        }

        public synchronized String getActive_type() {
            return active_type;
        }

        public synchronized void setActive_type(String active_type) {
            this.active_type = active_type;
        }
    }
    /**
     * App number and version, both kept and written as strings.
     */
    public class App {
        private String number;
        private String version;

        public synchronized String getNumber() {
            return number;
        }

        public synchronized void setNumber(String number) {
            this.number = number;
        }

        public synchronized String getVersion() {
            return version;
        }

        public synchronized void setVersion(String version) {
            this.version = version;
        }

    }
}
