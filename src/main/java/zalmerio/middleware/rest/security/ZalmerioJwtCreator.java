/*
 * Issues HMAC-SHA256 signed JWTs from one process-wide instance whose signing key is generated
 * randomly on first use and kept only in memory. getInstance creates that instance, the
 * constructor derives the key, and createJWT signs each token with it. getSigningKey exposes that
 * same key, so tokens can be checked against it.
 */
package zalmerio.middleware.rest.security;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class ZalmerioJwtCreator {
    protected static Object lock = new Object();
    private final static Logger log = Logger.getLogger(ZalmerioJwtCreator.class);
    private static KeyGenerator key;
    private static ZalmerioJwtCreator instance;
    private Key signingKey;
    private SecretKey secret;
    private byte[] secretEncoded;

    /**
     * Synchronizing on lock makes the null check and the creation one step, so concurrent first
     * calls still yield a single instance and a single key.
     */
    public static ZalmerioJwtCreator getInstance (){
        synchronized (lock) {
            if (instance == null) {
                instance = new ZalmerioJwtCreator();
            }
            return instance;
        }
    }

    /**
     * If HmacSHA256 is unavailable, the error is only logged and signingKey stays null.
     */
    private ZalmerioJwtCreator()  {
        try {
            key = KeyGenerator.getInstance("HmacSHA256");
            secret = key.generateKey();
            secretEncoded = secret.getEncoded();
            signingKey = new SecretKeySpec(secretEncoded, SignatureAlgorithm.HS256.getJcaName());
        } catch (NoSuchAlgorithmException e) {
            log.error("JWT secret key could not be generated", e);
        }

    }

    /**
     * The id claim comes from jwtRequest.getUuid().toString(), so the request must carry a
     * non-null UUID.
     */
    public String createJWT(JwtRequest jwtRequest, long expTime) {
        //The JWT signature algorithm we will be using to sign the token
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);

        //Let's set the JWT Claims
        JwtBuilder builder = Jwts.builder().setId(jwtRequest.getUuid().toString())
                .setIssuedAt(now)
                .setSubject(jwtRequest.getSubject())
                .setIssuer(jwtRequest.getIssuer())
                .signWith(signatureAlgorithm, signingKey);

        //if it has been specified, let's add the expiration
        if (expTime >= 0) {
            // expTime is a duration in milliseconds added to the issue time. For example, 3600000
            // expires the token one hour after now, 0 expires it at the issue instant, and any
            // negative value adds no exp claim.
            long expMillis = nowMillis + expTime;
            Date exp = new Date(expMillis);
            builder.setExpiration(exp);
        }

        //Builds the JWT and serializes it to a compact, URL-safe string
        return builder.compact();
    }

    public Key getSigningKey() {
        return signingKey;
    }
}
