/*
 * Stand-in for the mall's web API at www.mall-app.example, which can't be had here. It answers
 * what the app's APIWrapper asks, in the XML that APIWrapper reads, from the data in
 * mall-data.xml beside it and the app's own store list, and serves the images that the data
 * names from images/. It listens for HTTPS on 127.0.0.1:443, with the key and certificate for
 * www.mall-app.example that the build makes in target/mallapi.p12 (the tests' JVM trusts that
 * certificate); stubs/hosts points the app's host name there. Start it with main, or with start()
 * from the tests.
 */
package mallapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MallApiServer {
    private static final String API_PATH = "/mall/index.php/api/";
    private static final String IMAGE_PATH = "/images/";
    private static final String STARTED_PROPERTY = "mallapi.started";
    private static final String KEY_STORE = "target/mallapi.p12";
    private static final char[] KEY_STORE_PASSWORD = "mallapi".toCharArray();

    private final Document data;
    private final Document stores;
    private final File imageDir;
    private final Map<String, String> userIdsByUuid = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public MallApiServer(File dataFile, File storeFile, File imageDir) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        this.data = factory.newDocumentBuilder().parse(dataFile);
        this.stores = factory.newDocumentBuilder().parse(storeFile);
        this.imageDir = imageDir;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Mall API stand-in listening on https://127.0.0.1:443");
    }

    /**
     * Starts the server from the project's root folder, once in this JVM: the tests' sandboxes
     * each load this class anew, and a later call finds the server running.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED_PROPERTY) != null) {
            return;
        }
        MallApiServer api = new MallApiServer(new File("stubs/mallapi/mall-data.xml"),
                new File("src/main/assets/ctw-store.xml"), new File("stubs/mallapi/images"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(API_PATH, api::handleApi);
        server.createContext(IMAGE_PATH, api::handleImage);
        server.start();
        System.setProperty(STARTED_PROPERTY, "true");
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        String language = params.getOrDefault("language", "EN").toLowerCase();
        String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        String status = "OK";
        StringBuilder body = new StringBuilder();

        switch (path[0]) {
        case "category":
            body.append("<categories>");
            for (Element category : elements(data, "category")) {
                if (!"1".equals(params.get("root_only")) || text(category, "parentId") == null) {
                    body.append(item(category, language));
                }
            }
            body.append("</categories>");
            break;
        case "event":
            body.append("<events>");
            for (Element event : elements(data, "event")) {
                body.append(item(event, language));
            }
            body.append("</events>");
            break;
        case "promotion":
            if (path.length > 1) {
                Element promotion = byId(elements(data, "promotion"), path[1]);
                if (promotion == null) {
                    status = "No promotion " + path[1];
                } else {
                    body.append(item(promotion, language));
                }
            } else {
                body.append("<promotions>");
                for (Element promotion : page(promotions(params), params)) {
                    body.append(item(promotion, language));
                }
                body.append("</promotions>");
            }
            break;
        case "store":
            Element store = path.length > 1 ? byId(elements(stores, "store"), path[1]) : null;
            if (store == null) {
                status = "No such store";
            } else {
                body.append(item(store, language));
            }
            break;
        case "redemption":
            Element promotion = byId(elements(data, "promotion"), params.get("promotion_id"));
            if (!userIdsByUuid.containsValue(params.get("user_id"))) {
                status = "Unknown user: please restart the app to register.";
            } else if (promotion == null || !"1".equals(text(promotion, "is_redeemable"))) {
                status = "This promotion can not be redeemed.";
            } else {
                body.append("<redemption><redeem_code>").append(String.format("%06d", random.nextInt(1000000)))
                        .append("</redeem_code><redeem_date>")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .append("</redeem_date></redemption>");
            }
            break;
        case "user":
            String uuid = params.get("uuid");
            String userId = userIdsByUuid.computeIfAbsent(uuid, key -> Integer.toString(userIdsByUuid.size() + 1));
            body.append("<user><id>").append(userId).append("</id><uuid>").append(escape(uuid == null ? "" : uuid))
                    .append("</uuid></user>");
            break;
        default:
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><message><status_code>" + (status.equals("OK") ? 200 : 400)
                + "</status_code><status_message>" + escape(status) + "</status_message>" + body + "</message>";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        File file = new File(imageDir, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The promotions that pass every filter given: featured, category, popup and store.
     */
    private List<Element> promotions(Map<String, String> params) {
        List<Element> result = new ArrayList<>();
        for (Element promotion : elements(data, "promotion")) {
            if ((!"y".equals(params.get("is_featured")) || "1".equals(text(promotion, "is_featured")))
                    && (!params.containsKey("category_id") || params.get("category_id").equals(text(promotion, "categoryId")))
                    && (!"y".equals(params.get("is_popup")) || "1".equals(text(promotion, "is_popup")))
                    && (!params.containsKey("store_id") || params.get("store_id").equals(text(promotion, "storeId")))) {
                result.add(promotion);
            }
        }
        return result;
    }

    /**
     * Page page_no (from 1) of page_size items, when both are given.
     */
    private static List<Element> page(List<Element> items, Map<String, String> params) {
        if (!params.containsKey("page_no") || !params.containsKey("page_size")) {
            return items;
        }
        int size = Integer.parseInt(params.get("page_size"));
        int from = Math.min(items.size(), (Integer.parseInt(params.get("page_no")) - 1) * size);
        return items.subList(from, Math.min(items.size(), from + size));
    }

    /**
     * The element with its fields, each in the language asked for where the data has it (an
     * element named field_th or field_ch), else as given.
     */
    private static String item(Element element, String language) {
        StringBuilder xml = new StringBuilder("<" + element.getTagName() + ">");
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                String name = ((Element) children.item(i)).getTagName();
                if (name.endsWith("_th") || name.endsWith("_ch")) {
                    continue;
                }
                String value = text(element, name + "_" + language);
                xml.append("<").append(name).append(">").append(escape(value != null ? value : children.item(i).getTextContent()))
                        .append("</").append(name).append(">");
            }
        }
        return xml.append("</").append(element.getTagName()).append(">").toString();
    }

    private static List<Element> elements(Document document, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static Element byId(List<Element> items, String id) {
        for (Element item : items) {
            if (text(item, "id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The text of the element's child of that name, or null when it has none.
     */
    private static String text(Element element, String childName) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(childName)) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
