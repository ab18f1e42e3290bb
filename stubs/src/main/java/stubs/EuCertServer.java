/*
 * Stand-in for the EU certificate server and its certificate issuer (not the real service), on the
 * JDK's HTTP server, bound to 127.0.0.1. It serves what EuCertService calls: the availability
 * check, the OpenID Connect challenge, the signed challenge (checked with the card certificate's
 * key), the token exchange and refresh, and the issuer, which fills in the certificate
 * identifier, country and issuer, signs the health certificate (COSE_Sign1, ES256, with a key made
 * at start) and answers a one-page PDF whose only image is the HC1 QR code.
 *
 * Start: java -cp target/impfzert.jar stubs.EuCertServer 8089
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.upokecenter.cbor.CBORObject;

import de.syvivik.impfzert.eu.util.Base45Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * Sessions, codes and tokens live only in these in-memory collections and are lost when the
 * process ends. expires_in and refresh_expires_in are reported but never enforced, so a token
 * stays usable until stop(), while a real OAuth server refuses a token once it has expired.
 */
public class EuCertServer {

    private static final String ISSUER = "Stand-in EU certificate issuer";
    private static final String AUTH_PATH = "/protocol/openid-connect/auth";
    private static final int EXPIRES_IN = 300;
    private static final int REFRESH_EXPIRES_IN = 1800;

    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper mapper = new ObjectMapper();
    private final KeyPair signingKey;
    private final HttpServer server;
    /** session of a challenge -> the challenge */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public EuCertServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        signingKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        EuCertServer server = new EuCertServer(Integer.parseInt(args[0]));
        System.out.println("EU certificate server stand-in on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            // Routing goes by method and path suffix only: any POST other than the token endpoint
            // issues a certificate, and any other GET answers "available", whatever the rest of
            // the path is.
            if (!post && path.endsWith(AUTH_PATH)) {
                challenge(exchange, path);
            } else if (!post && path.endsWith("/login-actions/authenticate")) {
                signedChallenge(exchange);
            } else if (post && path.endsWith("/protocol/openid-connect/token")) {
                token(exchange);
            } else if (post) {
                issue(exchange);
            } else {
                send(exchange, 200, "text/plain", "available".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void challenge(HttpExchange exchange, String path) throws IOException {
        String session = randomString();
        String challenge = randomString();
        challenges.put(session, challenge);
        String realmPath = path.substring(0, path.length() - AUTH_PATH.length());
        exchange.getResponseHeaders().add("X-Auth-Challenge", challenge);
        exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + realmPath + "/login-actions/authenticate?session=" + session);
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private void signedChallenge(HttpExchange exchange) throws Exception {
        String challenge = challenges.remove(query(exchange.getRequestURI().getRawQuery()).getOrDefault("session", ""));
        String signedChallenge = exchange.getRequestHeaders().getFirst("x-auth-signed-challenge");
        String certificate = exchange.getRequestHeaders().getFirst("x-auth-certificate");
        // Only the signature over the challenge is checked against the key of the sent
        // certificate. Who issued that certificate and whether it is still valid are not checked,
        // unlike a real login with a card certificate.
        if (challenge == null || signedChallenge == null || certificate == null
                || !verifies(challenge, Base64.getDecoder().decode(signedChallenge), Base64.getDecoder().decode(certificate))) {
            send(exchange, 403, "text/plain", "challenge not signed by the certificate".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = randomString();
        codes.add(code);
        exchange.getResponseHeaders().add("Location", "connector://authenticated?code=" + code + "&session_state=" + randomString());
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private boolean verifies(String challenge, byte[] signature, byte[] certificate) {
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(x509.getPublicKey());
            verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean granted = "authorization_code".equals(form.get("grant_type")) && codes.remove(form.getOrDefault("code", ""))
                || "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.getOrDefault("refresh_token", ""));
        if (!granted) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode token = mapper.createObjectNode()
                .put("access_token", randomString())
                .put("refresh_token", randomString())
                .put("expires_in", EXPIRES_IN)
                .put("refresh_expires_in", REFRESH_EXPIRES_IN)
                .put("not-before-policy", 0);
        accessTokens.add(token.get("access_token").asText());
        refreshTokens.add(token.get("refresh_token").asText());
        send(exchange, 200, "application/json", mapper.writeValueAsBytes(token));
    }

    private void issue(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode certificate = (ObjectNode) mapper.readTree(exchange.getRequestBody());
        for (String kind : new String[]{"v", "r", "t"}) {
            if (certificate.has(kind)) {
                ((ObjectNode) certificate.get(kind).get(0))
                        .put("ci", "URN:UVCI:01DE/STANDIN/" + new BigInteger(100, random).toString(36).toUpperCase())
                        .put("co", "DE")
                        .put("is", ISSUER);
            }
        }
        send(exchange, 200, "application/pdf", pdf("HC1:" + Base45Encoder.encodeToString(zlib(coseSign1(certificate)))));
    }

    /** COSE_Sign1 over a CWT whose claim -260 -> 1 holds the health certificate. */
    private byte[] coseSign1(ObjectNode certificate) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        byte[] payload = CBORObject.NewMap()
                .Add(1, "DE")
                .Add(6, now)
                .Add(4, now + 365L * 24 * 3600)
                .Add(-260, CBORObject.NewMap().Add(1, CBORObject.FromJSONString(mapper.writeValueAsString(certificate))))
                .EncodeToBytes();
        byte[] protectedHeader = CBORObject.NewMap().Add(1, -7).EncodeToBytes();
        byte[] toBeSigned = CBORObject.NewArray().Add("Signature1").Add(protectedHeader).Add(new byte[0]).Add(payload).EncodeToBytes();
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(signingKey.getPrivate());
        signer.update(toBeSigned);
        // The kid is the first 8 bytes of SHA-256 over the public key, since the key made at start
        // has no certificate; the EU scheme takes those bytes over the signer's DER certificate
        // instead.
        byte[] kid = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(signingKey.getPublic().getEncoded()), 8);
        return CBORObject.FromObjectAndTag(CBORObject.NewArray()
                .Add(protectedHeader)
                .Add(CBORObject.NewMap().Add(4, kid))
                .Add(payload)
                .Add(signer.sign()), 18).EncodeToBytes();
    }

    private static byte[] zlib(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION))) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] pdf(String qrContent) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(LosslessFactory.createFromImage(document, MatrixToImageWriter.toBufferedImage(
                        new QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, 400, 400))), 100, 300, 300, 300);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private String randomString() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
