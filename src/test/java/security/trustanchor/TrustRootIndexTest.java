package security.trustanchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TrustRootIndexTest {

  private static X509Certificate cert(String name) throws Exception {
    try (InputStream in = TrustRootIndexTest.class.getResourceAsStream(name + ".pem")) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  @Test
  public void findsTheSignerAmongRootsOfTheSameNameAndNoneForAStranger() throws Exception {
    X509Certificate root = cert("ca");
    // Same subject as the root, another key: it must not be taken for the signer.
    TrustRootIndex index = TrustRootIndex.forCertificates(cert("impostor"), root);

    assertEquals(root, index.findTrustAnchor(cert("leaf")));
    assertNull(index.findTrustAnchor(cert("stranger")));
  }

  @Test
  public void trustManagerWithoutTheHiddenLookupIsIndexedByItsAcceptedIssuers() throws Exception {
    X509Certificate root = cert("ca");
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    store.setCertificateEntry("root", root);
    TrustManagerFactory factory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    X509TrustManager manager = (X509TrustManager) factory.getTrustManagers()[0];

    TrustRootIndex index = TrustRootIndex.forTrustManager(manager);

    assertEquals(root, index.findTrustAnchor(cert("leaf")));
    assertNull(index.findTrustAnchor(cert("stranger")));
  }

  /** A platform-style trust manager that has the hidden lookup. */
  static class PlatformTrustManager implements X509TrustManager {
    final X509Certificate root;

    PlatformTrustManager(X509Certificate root) {
      this.root = root;
    }

    private TrustAnchor findTrustAnchorByIssuerAndSignature(X509Certificate cert) {
      if (!cert.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
        throw new IllegalStateException("no anchor");
      }
      return new TrustAnchor(root, null);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  @Test
  public void trustManagerWithTheHiddenLookupIsAskedDirectly() throws Exception {
    X509Certificate root = cert("ca");
    PlatformTrustManager manager = new PlatformTrustManager(root);
    TrustRootIndex index = TrustRootIndex.forTrustManager(manager);

    assertEquals(root, index.findTrustAnchor(cert("leaf")));
    // The lookup's own failure means no anchor.
    assertNull(index.findTrustAnchor(cert("stranger")));
    assertTrue(index.equals(TrustRootIndex.forTrustManager(manager)));
  }
}
