/*
 * Connects to AWS Secrets Manager with credentials from a named AWS profile. The factory takes the
 * profile from the settings field or, when that is blank, from the AWS_PROFILE environment
 * variable. The constructor rejects a blank profile, so a provider can only be built with a
 * profile name, and the base class handles authentication and secret reads.
 */
package com.welvitro.readyapi.vault.aws;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;

/**
 * AWS authentication using a named profile via {@link ProfileCredentialsProvider}. Needs the region and the profile
 * name (entered in the settings or supplied through {@code AWS_PROFILE}).
 */
public class ProfileAuthenticator extends AbstractAwsProvider {

    private static final String AUTH_METHOD = "profile";
    /**
     * MANUAL_ENV_FALLBACK matches how load() resolves this key through valueOrEnv: settings field
     * first, then the environment.
     */
    private static final List<ConfigField> AUTHENTICATION_INPUT = List.of(
            new ConfigField(AWS_PROFILE, "Profile Name", ConfigField.FieldSource.MANUAL_ENV_FALLBACK));

    private final String profileName;

    public ProfileAuthenticator(String region, String profileName) {
        super(region);
        // Checked first and then trimmed, so " dev " is stored as "dev" and a blank value throws
        // IllegalArgumentException during load().
        this.profileName = requireText(profileName,
                "profileName is required — enter it in the settings or set " + AWS_PROFILE + " environment variable").trim();
    }

    /** Describes the profile authentication method and constructs its provider. */
    public static final class Factory implements ServiceLoader {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(AUTH_METHOD, "Profile", AUTHENTICATION_INPUT);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            // The address is the region, and the profile comes from the settings field or else
            // from AWS_PROFILE.
            return new ProfileAuthenticator(config.address(), valueOrEnv(config, AWS_PROFILE));
        }
    }

    @Override
    protected AwsCredentialsProvider createCredentialsProvider() {
        // Built on the first authenticate() and reused afterwards, so the profile is looked up
        // through the same provider each time.
        return ProfileCredentialsProvider.builder().profileName(profileName).build();
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }
}
