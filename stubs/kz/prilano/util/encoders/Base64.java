/* Stand-in for the vendor's Base64: BouncyCastle's encoder (encode, decode). */
package kz.prilano.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
