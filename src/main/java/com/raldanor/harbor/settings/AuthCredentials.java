/*
 * Packages the device's authentication id and RSA key pair so callers can get short-lived signed
 * JWTs and the public key as protobuf bytes. HarborAuthSettings builds it through the
 * package-private constructor.
 */
package com.raldanor.harbor.settings;

import com.google.protobuf.ByteString;

import io.jsonwebtoken.Jwts;

import java.security.Key;
import java.util.Date;

public class AuthCredentials {
    private String authenticationId;
    private Key privateKey;
    private Key publicKey;
    /**
     * 60*1000*5 = 300000 ms, so each token is valid for five minutes.
     */
    private static final int EXPIRATION = 60*1000*5;

    AuthCredentials(String authenticationId, Key privateKey, Key publicKey){
        this.authenticationId = authenticationId;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * Each call signs a new token with the private key. Example: now=1000 gives issued-at 1000 and
     * expiry 301000.
     */
    public String getJwt() {
        long now = System.currentTimeMillis();
        return  Jwts.builder()
                .claim("authenticationid", authenticationId)
                .setIssuedAt(new Date(now))
                .setExpiration(getExpiration(now))
                .signWith(privateKey)
                .compact();

    }

    public ByteString getPublicKey() {
        return ByteString.copyFrom(publicKey.getEncoded());
    }

    private Date getExpiration(long now) {
        return new Date(now + EXPIRATION);
    }

}
