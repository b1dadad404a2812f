/*
 * Reads secrets from AWS Secrets Manager for the AWS auth-method subclasses, which supply only the
 * credentials strategy and their factories. authenticate() checks the region, builds the
 * credentials provider once, resolves credentials to work out a session TTL of at most one hour,
 * and then builds the shared client. getSecret() needs that client, so authenticate() must succeed
 * first. It splits the path into a secret id and an optional JSON key, rejects an ARN from another
 * region, and fetches the value. It turns SDK failures into VaultException messages and returns
 * either the whole string or the one key's value.
 */
package com.welvitro.readyapi.vault.aws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.SessionTTL;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultException;
import com.welvitro.readyapi.vault.VaultMode;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSettingsSeam;
import com.welvitro.readyapi.vault.VaultUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.DecryptionFailureException;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;

/**
 * Shared {@link VaultProvider} plumbing for the AWS providers — one {@link SecretsManagerClient}, the call with timeouts
 * and bounded retries, credential/ARN-region validation, and error classification.
 *
 * <p>Each subclass declares its {@code authMethod}/{@code load} and supplies the AWS credential strategy via
 * {@link #createCredentialsProvider()}; this class owns everything else.
 */
abstract class AbstractAwsProvider implements VaultProvider {

    /**
     * Provider type passed to describe() for every AWS auth method, so all of them group under one
     * provider.
     */
    static final String PROVIDER_TYPE = "aws";

    /** AWS credentials environment variable names. */
    static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    /**
     * These names serve both as environment variable names and as ConfigField keys in the
     * subclasses.
     */
    static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
    static final String AWS_PROFILE = "AWS_PROFILE";

    /**
     * 3600 seconds: the ceiling for the session TTL, and the TTL used when credentials report no
     * expiry.
     */
    static final long MAX_SESSION_TTL_SECONDS = Duration.ofHours(1).toSeconds();

    private static final String PROVIDER_LABEL = "AWS Secrets Manager";
    private static final String REGION_LABEL = "AWS Region";
    /**
     * With two attempts of at most 10 s each, the 20 s API_CALL_TIMEOUT bounds a whole
     * getSecretValue call including its one retry.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration SOCKET_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration API_CALL_ATTEMPT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(20);
    /**
     * Counts the first try, so at most one retry.
     */
    private static final int MAX_ATTEMPTS = 2;
    private static final String ARN_PREFIX = "arn:";
    private static final String ACCESS_DENIED = "AccessDeniedException";

    /**
     * Error codes that describe() reports as rejected or expired credentials instead of the raw
     * service message.
     */
    private static final Set<String> CREDENTIAL_ERROR_CODES = Set.of(
            "ExpiredTokenException", "ExpiredToken", "UnrecognizedClientException", "InvalidSignatureException",
            "InvalidClientTokenId", "SignatureDoesNotMatch", "IncompleteSignature");

    /**
     * Trimmed, or null when blank; a null region makes authenticate() fail before any client is
     * built.
     */
    private final String region;
    /**
     * Null until authenticate() succeeds; getSecret() reads it without the lock, and the
     * AtomicReference makes the client set under the lock visible to it.
     */
    private final AtomicReference<SecretsManagerClient> client = new AtomicReference<>();
    /**
     * Created lazily on the first authenticate() and then reused; only touched under the
     * authenticate() lock.
     */
    private AwsCredentialsProvider credentialsProvider;

    private void closeClient() {
        // getAndSet(null) means a client is closed at most once, and getSecret() then fails with
        // the "authenticate() must be called" error.
        SecretsManagerClient old = client.getAndSet(null);
        if (old != null) {
            old.close();
        }
    }

    protected AbstractAwsProvider(String region) {
        // For example, " us-east-1 " becomes "us-east-1", and "   " or null becomes null.
        this.region = StringUtils.trimToNull(region);
    }

    /** @return the credentials provider (chain / profile / static) for this authentication method */
    protected abstract AwsCredentialsProvider createCredentialsProvider();

    /** Return a field that must be set, or fail. Pairs with {@link #valueOrEnv} for a field an env var may back. */
    static String requireText(String value, String message) {
        // Blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        // Returns the value untrimmed, so callers that need trimming do it themselves.
        return value;
    }

    /** The configured field, or the environment variable of the same name when the field is blank. */
    static String valueOrEnv(VaultSettingsSeam config, String key) {
        // The settings field wins; if it is blank and the variable is unset, this returns null,
        // which requireText then rejects.
        return StringUtils.defaultIfBlank(config.field(key), System.getenv(key));
    }

    /** Describe a headless AWS authentication method. */
    static VaultProviderAuthMethod describe(String authMethod, String authMethodLabel, List<ConfigField> fields) {
        // Every AWS auth method shares the provider type, provider label, region label and
        // headless mode, and differs only in its method id, label and fields.
        return new VaultProviderAuthMethod(PROVIDER_TYPE, PROVIDER_LABEL, authMethod, authMethodLabel, REGION_LABEL,
                VaultMode.HEADLESS, false, fields);
    }

    @Override
    public final VaultMode getMode() {
        return VaultMode.HEADLESS;
    }

    @Override
    public synchronized SessionTTL authenticate() throws VaultAuthenticationException {
        // Region and credential expiry are checked before any client exists, so expired
        // credentials never get a client. Synchronized, so racing calls on a fresh provider build
        // one credentials provider and one client.
        validateRegion();
        // Resolving credentials before building the client lets expired or missing credentials
        // fail here with a clear message.
        AwsCredentials credentials = resolveCredentials();
        long ttlSeconds = sessionTtlSeconds(credentials);
        try {
            // A later authenticate() refreshes the TTL but keeps the existing client.
            if (client.get() == null) {
                client.set(buildClient(credentialsProvider, Region.of(region)));
            }
        } catch (SdkException e) {
            // Leaves the provider with no client after a failed build, so getSecret() keeps
            // reporting that authentication is needed.
            closeClient();
            throw new VaultAuthenticationException(
                    "AWS Secrets Manager could not be reached in region '%s': %s".formatted(region, e.getMessage()), e);
        }
        return new SessionTTL(ttlSeconds);
    }

    private void validateRegion() throws VaultAuthenticationException {
        if (region == null) {
            throw new VaultAuthenticationException("AWS region is required, for example us-east-1");
        }
    }

    /** Create the credentials provider once and resolve the current credentials from it. */
    private AwsCredentials resolveCredentials() throws VaultAuthenticationException {
        try {
            // Built once per provider, so later authenticate() calls resolve through the same
            // credentials provider.
            if (credentialsProvider == null) {
                credentialsProvider = createCredentialsProvider();
            }
            return credentialsProvider.resolveCredentials();
        } catch (SdkException e) {
            throw new VaultAuthenticationException("AWS credentials could not be resolved: " + e.getMessage(), e);
        }
    }

    /** Session TTL from the credentials' expiry, capped at {@link #MAX_SESSION_TTL_SECONDS}. */
    private long sessionTtlSeconds(AwsCredentials credentials) throws VaultAuthenticationException {
        // Examples: expiry 20 minutes away gives 1200; 3 hours away is capped to 3600; no expiry
        // gives 3600; expiry 5 s ago gives -5 and fails below. getSeconds() rounds down, so under
        // one second left gives 0 and also fails.
        long ttl = credentials.expirationTime()
                .map(expiry -> Duration.between(Instant.now(), expiry).getSeconds())
                .map(remaining -> Math.min(remaining, MAX_SESSION_TTL_SECONDS))
                .orElse(MAX_SESSION_TTL_SECONDS);
        if (ttl <= 0) {
            throw new VaultAuthenticationException(
                    "AWS credentials have expired, refresh them (for an SSO profile run 'aws sso login')");
        }
        return ttl;
    }

    SecretsManagerClient buildClient(AwsCredentialsProvider credentials, Region awsRegion) {
        // The connection and socket timeouts bound the HTTP layer, and the override configuration
        // bounds each attempt and the whole call.
        return SecretsManagerClient.builder()
                .region(awsRegion)
                .credentialsProvider(credentials)
                .httpClientBuilder(ApacheHttpClient.builder()
                        .connectionTimeout(CONNECT_TIMEOUT)
                        .socketTimeout(SOCKET_TIMEOUT))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .apiCallAttemptTimeout(API_CALL_ATTEMPT_TIMEOUT)
                        .apiCallTimeout(API_CALL_TIMEOUT)
                        .retryStrategy(retry -> retry.maxAttempts(MAX_ATTEMPTS))
                        .build())
                .build();
    }

    @Override
    public final String getSecret(String path) throws VaultException {
        // Read once into a local, so a concurrent closeClient() cannot swap the client out partway
        // through this call.
        SecretsManagerClient secretsManager = client.get();
        if (secretsManager == null) {
            throw new VaultException("authenticate() must be called before getSecret()");
        }

        // The suffix, when present, names a key inside a JSON secret; with no suffix the whole
        // secret string is returned.
        VaultUtils.SplitPath splitPath = VaultUtils.split(path, VaultUtils.PATH_DELIMITER);
        String secretId = splitPath.name();
        if (StringUtils.isBlank(secretId)) {
            throw new VaultException("Secret name must not be empty");
        }
        // Runs before any network call, so a cross-region ARN fails with a clear message rather
        // than a service error.
        checkArnRegion(secretId);

        GetSecretValueResponse response;
        try {
            // The catches go from most to least specific; Java rejects a subclass catch placed
            // after its superclass's, so new cases must go above SecretsManagerException.
            response = secretsManager.getSecretValue(
                    GetSecretValueRequest.builder().secretId(secretId).build());
        } catch (ResourceNotFoundException e) {
            throw new VaultException("Secret '%s' not found in region '%s'".formatted(secretId, region), e);
        } catch (DecryptionFailureException e) {
            throw new VaultException("Secret '%s' could not be decrypted, check the permissions on its KMS key".formatted(secretId), e);
        } catch (SecretsManagerException e) {
            throw new VaultException("Failed to read secret '%s': %s".formatted(secretId, describe(e)), e);
        } catch (SdkException e) {
            throw new VaultException(
                    "Failed to read secret '%s' from AWS Secrets Manager in region '%s': %s".formatted(secretId, region, e.getMessage()), e);
        }

        // The SDK leaves secretString null when the secret is stored as binary.
        String secretString = response.secretString();
        if (secretString == null) {
            throw new VaultException("Secret '%s' is a binary secret, which is not supported".formatted(secretId));
        }
        return splitPath.suffix() == null ? secretString : jsonField(secretId, secretString, splitPath.suffix());
    }

    private void checkArnRegion(String secretId) {
        // Plain secret names skip the check because only full ARNs carry a region.
        if (!secretId.startsWith(ARN_PREFIX)) {
            return;
        }
        String arnRegion;
        try {
            // For example, "arn:aws:secretsmanager:eu-west-1:..." gives "eu-west-1". An empty
            // region part yields an empty Optional and so no check, and Arn.fromString throws
            // IllegalArgumentException on text it cannot parse.
            arnRegion = Arn.fromString(secretId).region().orElse(null);
        } catch (IllegalArgumentException e) {
            throw new VaultException("Secret ARN '%s' is malformed".formatted(secretId), e);
        }
        if (arnRegion != null && !arnRegion.equals(region)) {
            throw new VaultException("Secret ARN '%s' is in region '%s' but the vault is configured for region '%s'"
                    .formatted(secretId, arnRegion, region));
        }
    }

    private static String jsonField(String secretId, String secretString, String field) {
        JsonObject object;
        try {
            JsonElement root = JsonParser.parseString(secretString);
            // This VaultException is not a JsonParseException, so it passes through the catch
            // below unchanged.
            if (!root.isJsonObject()) {
                throw new VaultException("Secret '%s' is not a JSON object, so key '%s' cannot be selected"
                        .formatted(secretId, field));
            }
            object = root.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new VaultException(
                    "Secret '%s' is not valid JSON, so key '%s' cannot be selected".formatted(secretId, field));
        }
        JsonElement value = object.get(field);
        // An explicit JSON null is reported the same as a missing key.
        if (value == null || value.isJsonNull()) {
            throw new VaultException("Secret '%s' does not contain key '%s'".formatted(secretId, field));
        }
        // For {"user":"bob","port":5432,"opts":{"a":1}}, "user" gives bob without quotes, "port"
        // gives 5432 and "opts" gives the JSON text {"a":1}.
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value.toString();
    }

    private static String describe(SecretsManagerException e) {
        String code = errorCode(e);
        if (ACCESS_DENIED.equals(code)) {
            return "insufficient IAM permissions (needs secretsmanager:GetSecretValue, and kms:Decrypt when the secret uses a customer managed key)";
        }
        // The null check is needed because a Set.of set throws NullPointerException from
        // contains(null).
        if (code != null && CREDENTIAL_ERROR_CODES.contains(code)) {
            return "AWS credentials were rejected or have expired (" + code + ")";
        }
        return e.getMessage();
    }

    private static String errorCode(SecretsManagerException e) {
        // A null awsErrorDetails counts as no error code, which leaves describe() with the raw
        // message.
        return e.awsErrorDetails() == null ? null : e.awsErrorDetails().errorCode();
    }
}
