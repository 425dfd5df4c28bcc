/*
 * Stand-in for the association's form server, which these machines can't reach and whose code the
 * project doesn't have. It answers the app's HTTPS POSTs on port 443 at the three form paths, with
 * the self-signed certificate of stubs/formserver.p12, and reads each body as form-encoded UTF-8:
 * - an empty post (the app's connection check) gets a plain 200;
 * - a form whose nomprenom or email is empty, or whose uploadedFile (a data: URL in Base64) does
 *   not decode as an image, gets a message that names the fault and does not start with "!";
 * - any other form is stored as record N in the folder named on the command line: N/formulaire.txt
 *   holds its fields, N/photo.FORMAT its decoded photo; it is answered with "!" and the number N.
 * Run it from the project's root, as root for port 443: java stubs/FormServer.java RECORDS_FOLDER
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FormServer {

    static final String[] FORMS = {
            "/arbres1/formulaires/formulaire_arbre.php",
            "/arbres1/formulaires/formulaire_alignement.php",
            "/arbres1/formulaires/formulaire_espaceboise.php"};

    public static void main(String[] args) throws Exception {
        Path records = Files.createDirectories(Path.of(args[0]));
        char[] password = "formserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "formserver.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (String form : FORMS) {
            server.createContext(form, exchange -> answer(exchange, records));
        }
        server.start();
        System.out.println("Form server stand-in listening on port 443, records in " + records);
    }

    static synchronized void answer(HttpExchange exchange, Path records) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        byte[] reply = (body.isEmpty() ? "" : store(fields(body), exchange.getRequestURI().getPath(), records)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    static Properties fields(String body) {
        Properties fields = new Properties();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.setProperty(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return fields;
    }

    static String store(Properties fields, String form, Path records) throws IOException {
        List<String> faults = new ArrayList<>();
        if (fields.getProperty("nomprenom", "").isBlank()) faults.add("le nom et prénom (nomprenom) est vide");
        if (fields.getProperty("email", "").isBlank()) faults.add("l'adresse mail (email) est vide");
        byte[] photo = photo((String) fields.remove("uploadedFile"));
        String format = photo == null ? null : imageFormat(photo);
        if (format == null) faults.add("la photo (uploadedFile) n'est pas une image");
        if (!faults.isEmpty()) return "Formulaire refusé : " + String.join(", ", faults) + ".";

        int number = 1;
        while (Files.exists(records.resolve(String.valueOf(number)))) number++;
        Path record = Files.createDirectory(records.resolve(String.valueOf(number)));
        try (Writer out = Files.newBufferedWriter(record.resolve("formulaire.txt"), UTF_8)) {
            fields.store(out, form);
        }
        Files.write(record.resolve("photo." + format), photo);
        return "!Merci " + fields.getProperty("nomprenom") + ", votre formulaire est enregistré sous le numéro " + number + ".";
    }

    /** The bytes of a data: URL in Base64, whose line breaks the MIME decoder skips; null for anything else. */
    static byte[] photo(String dataUrl) {
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        if (comma < 0 || !dataUrl.startsWith("data:") || !dataUrl.substring(0, comma).endsWith(";base64")) return null;
        try {
            return Base64.getMimeDecoder().decode(dataUrl.substring(comma + 1));
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** The format of an image that decodes whole (png, jpeg, ...), or null. */
    static String imageFormat(byte[] bytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                reader.read(0);
                return reader.getFormatName().toLowerCase();
            } catch (IOException | RuntimeException notAnImage) {
                return null;
            } finally {
                reader.dispose();
            }
        }
    }
}
