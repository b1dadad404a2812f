/*
 * Connects to AWS Secrets Manager using the AWS SDK default credentials chain, so the settings ask
 * only for the region and no credential fields. The factory describes this method to the vault
 * settings and builds the provider from the configured address, while the base class does the
 * authentication and secret reads.
 */
package com.welvitro.readyapi.vault.aws;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/**
 * AWS authentication using {@link DefaultCredentialsProvider}, which walks the standard AWS credentials chain.
 * Needs only the region.
 */
public class DefaultChainAuthenticator extends AbstractAwsProvider {

    private static final String AUTH_METHOD = "default";
    /**
     * An empty list, so the settings form shows no credential inputs for this method.
     */
    private static final List<ConfigField> AUTHENTICATION_INPUT = List.of();

    public DefaultChainAuthenticator(String region) {
        super(region);
    }

    /** Describes the default-chain authentication method and constructs its provider. */
    public static final class Factory implements ServiceLoader {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(AUTH_METHOD, "Default credentials chain", AUTHENTICATION_INPUT);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            // The configured address is passed through as the AWS region.
            return new DefaultChainAuthenticator(config.address());
        }
    }

    @Override
    protected AwsCredentialsProvider createCredentialsProvider() {
        // Called once per provider, because the base class caches the result after the first
        // authenticate().
        return DefaultCredentialsProvider.builder().build();
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }
}
