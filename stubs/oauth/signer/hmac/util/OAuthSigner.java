package oauth.signer.hmac.util;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OAuth signer library, which no registry serves: the Base64 of the HMAC-SHA1 of
 * the base string under the key, computed by javax.crypto.
 */
public class OAuthSigner {
    private String key = "";
    private String baseString = "";

    public void setKey(String key) {
        this.key = key;
    }

    public void setBaseString(String baseString) {
        this.baseString = baseString;
    }

    public String getSignature() {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
