/*
 * Tests biometric unlock through the bridge. Enabling encrypts the wallet password under a
 * keystore key once a fingerprint is accepted; unlocking decrypts it the same way; disabling
 * removes the ciphertext and the key. Other tests cover the refusals and keep separate secrets for
 * separate wallets. CryptoPrompt records the CryptoObject and callback of the latest prompt, so
 * withFingerprint can finish authentication with the cipher the bridge supplied.
 */
package com.lorrotro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = BiometricVaultTest.CryptoPrompt.class)
public class BiometricVaultTest extends BridgeTest {
    /** Robolectric's prompt answers success without the CryptoObject; this one keeps it, as Android hands it back. */
    @Implements(BiometricPrompt.class)
    public static class CryptoPrompt extends ShadowBiometricPrompt {
        /**
         * Static and overwritten by each authenticate call, so withFingerprint answers the most
         * recent prompt.
         */
        static BiometricPrompt.CryptoObject crypto;
        static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                BiometricPrompt.AuthenticationCallback callback) {
            CryptoPrompt.crypto = crypto;
            CryptoPrompt.callback = callback;
            // Calling super keeps ShadowBiometricPrompt recording the current prompt, which the
            // cancel test reads.
            super.authenticate(crypto, cancel, executor, callback);
        }
    }

    @Before
    public void enrollFingerprint() {
        // A secure lock screen and one enrolled fingerprint are the conditions the bridge needs
        // before it prompts.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    private String withFingerprint(String transactionId) throws Exception {
        CryptoPrompt.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(CryptoPrompt.crypto,
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        return answer(transactionId);
    }

    @Test
    public void enableUnlockAndDisable() throws Exception {
        bridge.enableBiometric("wallet password", "enable");
        assertEquals("true enabled", withFingerprint("enable"));
        assertTrue(bridge.biometricEnabled());
        // The ciphertext must exist and must not hold the plain password text.
        assertFalse(prefs.getString("biometric_ciphertext", "").isEmpty() || prefs.getString("biometric_ciphertext", "").contains("password"));
        bridge.unlockBiometric("unlock");
        assertEquals("true wallet password", withFingerprint("unlock"));
        bridge.disableBiometric();
        assertFalse(bridge.biometricEnabled() || prefs.contains("biometric_ciphertext"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key store comes from AndroidKeyStoreStub, and disabling must leave no key behind.
        assertEquals(0, store.size());
    }

    @Test
    public void refusedWithoutLockScreenOnCancelAndWhenNotEnrolled() throws Exception {
        bridge.unlockBiometric("unlock");
        // Unlocking before any enable yields the key-unavailable answer.
        assertEquals("false Biometric key is unavailable. Use the wallet password.", answer("unlock"));
        bridge.enableBiometric("wallet password", "cancel");
        // The prompt's negative button listener is read from private fields and clicked, as a
        // user's cancel would be.
        Object cancel = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(cancel, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("false Authentication cancelled.", answer("cancel"));
        // Without a secure lock screen, enabling is refused with the enroll message.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        bridge.enableBiometric("wallet password", "insecure");
        assertEquals("false Enroll a fingerprint in Android settings first.", answer("insecure"));
    }

    @Test
    public void walletsKeepSeparateSecrets() throws Exception {
        bridge.selectWallet("alpha");
        bridge.enableBiometric("alpha secret", "alpha");
        withFingerprint("alpha");
        // Key aliases are named by the millisecond of enrollment.
        Thread.sleep(5);
        bridge.selectWallet("beta");
        assertFalse(bridge.biometricEnabled());
        bridge.enableBiometric("beta secret", "beta");
        withFingerprint("beta");
        // An invalid wallet name is ignored, so beta stays selected and its secret is the one
        // unlocked.
        bridge.selectWallet("not a wallet!");
        bridge.unlockBiometric("unlock-beta");
        assertEquals("true beta secret", withFingerprint("unlock-beta"));
        bridge.selectWallet("alpha");
        bridge.unlockBiometric("unlock-alpha");
        assertEquals("true alpha secret", withFingerprint("unlock-alpha"));
    }
}
