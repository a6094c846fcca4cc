package security.trustanchor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Given an X.509 certificate, find the "trust anchor", i.e., the cert that
 * signed it.
 */
public abstract class TrustRootIndex {
    /**
     * Calls the trust manager's 'findTrustAnchorByIssuerAndSignature' method
     * through reflection; it's not normally public.
     */
    static final class ReflectiveIndex extends TrustRootIndex {
        /**
         * The method must already be accessible (forTrustManager calls setAccessible), so the
         * invoke below does not raise IllegalAccessException.
         */
        ReflectiveIndex(X509TrustManager trustManager, Method m) {
            this.findMethod = m;
            this.trustManager = trustManager;
        }

        @Override
        public X509Certificate findTrustAnchor(X509Certificate cert) {
            try {
                TrustAnchor anchor
                        = (TrustAnchor) this.findMethod.invoke(trustManager, cert);
                // A null anchor from the trust manager means it knows no anchor for this
                // certificate.
                return anchor != null ? anchor.getTrustedCert() : null;
            } catch (IllegalAccessException e) {
                // This cannot happen after setAccessible, so reaching it is treated as a broken
                // invariant, not as "not found".
                throw new AssertionError();
            } catch (InvocationTargetException e) {
                // no trust anchor found
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ReflectiveIndex)) {
                return false;
            }
            ReflectiveIndex other = (ReflectiveIndex) o;
            // Equal only when both wrap the same trust manager and the same method; hashCode
            // combines the same two fields.
            return trustManager.equals(other.trustManager)
                    && findMethod.equals(other.findMethod);
        }

        @Override
        public int hashCode() {
            return trustManager.hashCode() + 31 * findMethod.hashCode();
        }

        private final X509TrustManager trustManager;
        private final Method findMethod;
    }

    /**
     * Index of the trusted certificates by their subject.
     */
    static final class IssuerMapIndex extends TrustRootIndex {

        public IssuerMapIndex(X509Certificate... certificatesParam) {
            for (X509Certificate certificate : certificatesParam) {
                X500Principal subjectX500 = certificate.getSubjectX500Principal();
                // Certificates that share a subject name are grouped under one key. The
                // LinkedHashSet drops duplicates and keeps the order given, so lookup tries them
                // in that order.
                Set<X509Certificate> value = this.certsBySubject.get(subjectX500);
                if (value == null) {
                    value = new LinkedHashSet<X509Certificate>(1);
                    this.certsBySubject.put(subjectX500, value);
                }
                value.add(certificate);
            }
        }

        @Override
        public X509Certificate findTrustAnchor(X509Certificate cert) {
            X500Principal issuerX500 = cert.getIssuerX500Principal();
            // A certificate's issuer is matched against trusted subjects; no subject match means
            // no anchor.
            Set<X509Certificate> trusted = certsBySubject.get(issuerX500);
            if (trusted == null) {
                return null;
            }
            for (X509Certificate trustedCert : trusted) {
                PublicKey publicKey = trustedCert.getPublicKey();
                try {
                    // A name match is not enough, since several trusted certs can share a subject.
                    // Only the one whose public key verifies the signature is returned. Any
                    // verification failure moves on to the next candidate.
                    cert.verify(publicKey);
                    return trustedCert;
                } catch (Exception e) {
                    continue;
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof IssuerMapIndex)) {
                return false;
            }
            IssuerMapIndex other = (IssuerMapIndex) o;
            return other.certsBySubject.equals(this.certsBySubject);
        }

        @Override
        public int hashCode() {
            return this.certsBySubject.hashCode();
        }

        // Map from trusted certs' subjects to the certificates themselves.
        final private Map<X500Principal, Set<X509Certificate>> certsBySubject
                = new LinkedHashMap<X500Principal, Set<X509Certificate>>();
    }

    public abstract X509Certificate findTrustAnchor(X509Certificate cert);

    /**
     * Constructs a trust root index for the given X509TrustManager.
     */
    public static TrustRootIndex forTrustManager(X509TrustManager tm) {
        try {
            Class<?> tmClass = tm.getClass();
            // getDeclaredMethod searches only the trust manager's own class, not its superclasses;
            // if the method is not declared there, the accepted-issuers index is used instead.
            Method findByIssuerAndSignatureMethod
                    = tmClass.getDeclaredMethod("findTrustAnchorByIssuerAndSignature",
                    new Class[]{X509Certificate.class});
            // The method is not public, so access must be enabled before ReflectiveIndex can
            // invoke it.
            findByIssuerAndSignatureMethod.setAccessible(true);
            return new ReflectiveIndex(tm, findByIssuerAndSignatureMethod);
        } catch (NoSuchMethodException e) {
            // Couldn't use reflection to access a better method, make do.
            return forCertificates(tm.getAcceptedIssuers());
        }
    }

    /**
     * Constructs a trust root index for the given trust anchor certificates.
     */
    public static TrustRootIndex forCertificates(X509Certificate... certificates) {
        return new IssuerMapIndex(certificates);
    }
}
