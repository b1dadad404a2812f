/*
 * Stand-in for AWS Secrets Manager. AWS cannot be reached from here, so this small HTTP server does
 * the real work of the one call the library's AWS providers make, GetSecretValue, and nothing else.
 * It reads the access key id and region from the request's Authorization header (the signature
 * itself is not checked), finds the secret by name or ARN among the secrets of that region, and
 * answers in the AWS JSON 1.1 protocol. Keys, what each may read, and the secrets per region come
 * from a seed file (stubs/aws-seed.json). It listens on 127.0.0.1 only.
 *
 * The SDK is pointed at it with AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:<port>
 * (or the system property aws.endpointUrlSecretsManager).
 *
 * Run: mvn -q exec:java -Dexec.mainClass=stubs.SecretsManagerStub -Dexec.args="8400 stubs/aws-seed.json"
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SecretsManagerStub extends StandInServer {

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/[^/]+/([^/]+)/secretsmanager/aws4_request");

    private final JsonObject seed;

    private SecretsManagerStub(int port, JsonObject seed) throws IOException {
        super(port);
        this.seed = seed;
        listen();
    }

    public static SecretsManagerStub start(int port, Path seedFile) throws IOException {
        return new SecretsManagerStub(port, readSeed(seedFile));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8400;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/aws-seed.json");
        System.out.println("AWS Secrets Manager stand-in listening on " + start(port, seed).address() + " (Ctrl-C stops it)");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")
                    || !"secretsmanager.GetSecretValue".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                error(exchange, "UnknownOperationException", "Only GetSecretValue is supported");
                return;
            }
            Matcher credential = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            JsonArray readable = credential.find() ? seed.getAsJsonObject("keys").getAsJsonArray(credential.group(1)) : null;
            if (readable == null) {
                error(exchange, "UnrecognizedClientException", "The security token included in the request is invalid.");
                return;
            }
            String region = credential.group(2);
            // Only SecretId is read. Unlike AWS, which returns the version that VersionId or
            // VersionStage selects, this stub ignores those request fields.
            String secretId = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("SecretId").getAsString();
            JsonObject secrets = seed.getAsJsonObject("regions").getAsJsonObject(region);
            Map.Entry<String, JsonElement> secret = secrets == null ? null : find(secrets, region, secretId);
            if (secret == null) {
                error(exchange, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
            } else if (!readable.contains(new JsonPrimitive(secret.getKey()))) {
                error(exchange, "AccessDeniedException", "User " + credential.group(1)
                        + " is not authorized to perform: secretsmanager:GetSecretValue on resource: " + secretId);
            } else {
                reply(exchange, 200, answer(region, secret.getKey(), secret.getValue().getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            error(exchange, "ValidationException", String.valueOf(e.getMessage()));
        }
    }

    /** The secret named {@code secretId}, or whose full ARN it is. */
    private Map.Entry<String, JsonElement> find(JsonObject secrets, String region, String secretId) {
        // AWS also accepts a partial ARN without the random suffix, but this stub matches only the
        // bare name or the full ARN.
        for (Map.Entry<String, JsonElement> secret : secrets.entrySet()) {
            if (secret.getKey().equals(secretId) || arn(region, secret.getKey(), secret.getValue().getAsJsonObject()).equals(secretId)) {
                return secret;
            }
        }
        return null;
    }

    private String arn(String region, String name, JsonObject secret) {
        return "arn:aws:secretsmanager:" + region + ":" + seed.get("account").getAsString() + ":secret:" + name
                + "-" + secret.get("suffix").getAsString();
    }

    private JsonObject answer(String region, String name, JsonObject secret) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ARN", arn(region, name, secret));
        answer.addProperty("Name", name);
        // The VersionId is derived from region and name, so every read and restart gives the same
        // one. AWS also returns a CreatedDate, which this stub leaves out.
        answer.addProperty("VersionId", UUID.nameUUIDFromBytes((region + name).getBytes(StandardCharsets.UTF_8)).toString());
        if (secret.has("binary")) {
            answer.add("SecretBinary", secret.get("binary"));
        } else {
            answer.add("SecretString", secret.get("string"));
        }
        // Always only AWSCURRENT, whereas AWS lists every stage attached to the returned version.
        JsonArray stages = new JsonArray();
        stages.add("AWSCURRENT");
        answer.add("VersionStages", stages);
        return answer;
    }

    private static void error(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("__type", type);
        body.addProperty("message", message);
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        reply(exchange, 400, body);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        reply(exchange, status, "application/x-amz-json-1.1", body);
    }
}
