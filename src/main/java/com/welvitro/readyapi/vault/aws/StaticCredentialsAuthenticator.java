/*
 * Connects to AWS Secrets Manager with a fixed access key id and secret access key read only from
 * the environment. The factory reads AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY when it loads the
 * provider, and the constructor rejects either one when it is blank. The base class wraps both
 * keys in a static credentials provider on the first authenticate(). Because these credentials
 * have no expiry, each authenticate() returns the one-hour TTL ceiling.
 */
package com.welvitro.readyapi.vault.aws;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * AWS authentication using a static access key id and secret access key. These credentials carry no expiry, so the
 * session TTL falls back to the one-hour ceiling.
 */
public class StaticCredentialsAuthenticator extends AbstractAwsProvider {

    private static final String AUTH_METHOD = "static-credentials";
    /**
     * Both fields are ENV_VAR sourced, and load() reads them only from System.getenv, never from
     * the settings fields.
     */
    private static final List<ConfigField> AUTHENTICATION_INPUT = List.of(
            new ConfigField(AWS_ACCESS_KEY_ID, "Access Key ID", ConfigField.FieldSource.ENV_VAR),
            new ConfigField(AWS_SECRET_ACCESS_KEY, "Secret Access Key", ConfigField.FieldSource.ENV_VAR));

    private final String accessKeyId;
    private final String secretAccessKey;

    public StaticCredentialsAuthenticator(String region, String accessKeyId, String secretAccessKey) {
        super(region);
        // Stored as given with no trimming, so surrounding whitespace in the environment value
        // becomes part of the key.
        this.accessKeyId = requireText(accessKeyId, "accessKeyId is required — set " + AWS_ACCESS_KEY_ID + " environment variable");
        this.secretAccessKey = requireText(secretAccessKey,
                "secretAccessKey is required — set " + AWS_SECRET_ACCESS_KEY + " environment variable");
    }

    /** Describes the static-credentials authentication method and constructs its provider. */
    public static final class Factory implements ServiceLoader {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(AUTH_METHOD, "Static credentials", AUTHENTICATION_INPUT);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            // The environment is read once here, so a change to these variables after loading does
            // not affect this provider.
            return new StaticCredentialsAuthenticator(config.address(), System.getenv(AWS_ACCESS_KEY_ID),
                    System.getenv(AWS_SECRET_ACCESS_KEY));
        }
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }

    @Override
    protected AwsCredentialsProvider createCredentialsProvider() {
        // AwsBasicCredentials has no expiration time, so sessionTtlSeconds() falls back to 3600
        // every time.
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey));
    }
}
