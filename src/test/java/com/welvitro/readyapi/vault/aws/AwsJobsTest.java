/*
 * Runs the aws provider's default, profile and static-credentials methods against a
 * SecretsManagerStub server seeded from stubs/aws-seed.json. The server starts once per class on a
 * free port. Its address goes into the aws.endpointUrlSecretsManager system property, which the
 * AWS SDK reads as the Secrets Manager endpoint; the property is cleared before the server closes.
 * Each test builds providers through VaultProvider.createFrom, signs in, and checks values or
 * exact failure messages.
 */
package com.welvitro.readyapi.vault.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultException;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SecretsManagerStub;

/** The three aws jobs against the Secrets Manager stand-in in stubs/. */
class AwsJobsTest {

    private static SecretsManagerStub secretsManager;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, and address() reports the one chosen.
        secretsManager = SecretsManagerStub.start(0, Path.of("stubs/aws-seed.json"));
        System.setProperty("aws.endpointUrlSecretsManager", secretsManager.address());
    }

    @AfterAll
    static void stopStandIn() {
        System.clearProperty("aws.endpointUrlSecretsManager");
        secretsManager.close();
    }

    /**
     * Signs in before returning and discards the TTL, so callers only need getSecret.
     */
    private static VaultProvider signedIn(String authMethod, String region, Map<String, String> fields) {
        VaultProvider provider = VaultProvider.createFrom(new VaultSettings("aws", authMethod, region, null, fields));
        provider.authenticate();
        return provider;
    }

    /**
     * Returns the message of the VaultException that getSecret must throw for this path.
     */
    private static String failure(VaultProvider provider, String path) {
        return assertThrows(VaultException.class, () -> provider.getSecret(path)).getMessage();
    }

    @Test
    void staticCredentialsReadWholeSecretsJsonKeysAndArns() {
        // AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY are set for the test JVM by the build (pom.xml).
        VaultProvider provider = VaultProvider.createFrom(new VaultSettings("aws", "static-credentials", "eu-west-1", null));
        // Static credentials report a fixed 3600-second session.
        assertEquals(3600, provider.authenticate().seconds());
        assertEquals("plain-text-secret", provider.getSecret("app/plain"));
        // "#key" selects one entry of a JSON secret, and values come back as strings, for example
        // "5432" for port.
        assertEquals("db-password", provider.getSecret("app/db#password"));
        assertEquals("5432", provider.getSecret("app/db#port"));
        // A full ARN is accepted when its region matches the configured one. An ARN in another
        // region is refused with a message that names both regions.
        assertEquals("plain-text-secret",
                provider.getSecret("arn:aws:secretsmanager:eu-west-1:123456789012:secret:app/plain-a1B2c3"));
        assertEquals("Secret ARN 'arn:aws:secretsmanager:us-east-1:123456789012:secret:app/plain-m4N5o6' is in region "
                        + "'us-east-1' but the vault is configured for region 'eu-west-1'",
                failure(provider, "arn:aws:secretsmanager:us-east-1:123456789012:secret:app/plain-m4N5o6"));
    }

    @Test
    void defaultChainReportsEachFailureWithItsOwnMessage() {
        // The default chain picks up credentials from these system properties; they are cleared in
        // finally so other tests do not see them.
        System.setProperty("aws.accessKeyId", "AKIASTANDINDEFAULT");
        System.setProperty("aws.secretAccessKey", "default-secret-key");
        try {
            VaultProvider provider = signedIn("default", "eu-west-1", Map.of());
            assertEquals("db-password", provider.getSecret("app/db#password"));
            assertEquals("Secret 'app/missing' not found in region 'eu-west-1'", failure(provider, "app/missing"));
            assertEquals("Secret 'app/blob' is a binary secret, which is not supported", failure(provider, "app/blob"));
            assertTrue(failure(provider, "ops/root").contains("insufficient IAM permissions"));
            assertEquals("Secret 'app/db' does not contain key 'host'", failure(provider, "app/db#host"));

            // With an unknown key id, signing in still succeeds; the rejection only shows up on
            // the first getSecret.
            System.setProperty("aws.accessKeyId", "AKIAUNKNOWN");
            assertTrue(failure(signedIn("default", "eu-west-1", Map.of()), "app/plain")
                    .contains("AWS credentials were rejected or have expired (UnrecognizedClientException)"));
        } finally {
            System.clearProperty("aws.accessKeyId");
            System.clearProperty("aws.secretAccessKey");
        }
    }

    @Test
    void profileComesFromTheSettingsField(@TempDir Path dir) throws IOException {
        Path credentials = Files.writeString(dir.resolve("credentials"),
                "[stand-in]\naws_access_key_id = AKIASTANDINPROFILE\naws_secret_access_key = profile-secret-key\n");
        System.setProperty("aws.sharedCredentialsFile", credentials.toString());
        try {
            // The profile name comes from the AWS_PROFILE settings field, and
            // aws.sharedCredentialsFile points the SDK at the temporary credentials file.
            assertEquals("plain-text-secret", signedIn("profile", "eu-west-1", Map.of("AWS_PROFILE", "stand-in")).getSecret("app/plain"));
        } finally {
            System.clearProperty("aws.sharedCredentialsFile");
        }
        // AWS_PROFILE is not set for the test JVM, so without the field there is no profile.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> VaultProvider.createFrom(new VaultSettings("aws", "profile", "eu-west-1", null)))
                .getMessage().startsWith("profileName is required"));
        // A blank region passes createFrom but fails at authenticate with a
        // VaultAuthenticationException.
        assertEquals("AWS region is required, for example us-east-1", assertThrows(VaultAuthenticationException.class,
                () -> signedIn("profile", " ", Map.of("AWS_PROFILE", "stand-in"))).getMessage());
    }
}
