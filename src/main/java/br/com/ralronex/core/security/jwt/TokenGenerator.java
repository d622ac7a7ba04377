/*
 * Issues and checks HS512-signed JWTs whose only claims are the subject and the expiry, using a
 * secret and two lifetimes read from the application properties. init runs after construction and
 * copies those settings into the fields that createToken, validateToken and parseToken read.
 * getAuthentication rebuilds a Spring Authentication from the subject of a verified token.
 */
package br.com.ralronex.core.security.jwt;

import br.com.ralronex.core.config.RalronexProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Gerador de tokens JWT
 */
@Component
public class TokenGenerator implements TokenProvider {

    private static final int MIL = 1000;

    private final Logger log = LoggerFactory.getLogger(TokenProvider.class);

    private String secretKey;

    private long tokenValidityInMilliseconds;

    private long tokenValidityInMillisecondsForRememberMe;

    private final RalronexProperties ralronexProperties;

    public TokenGenerator(RalronexProperties ralronexProperties) {
        this.ralronexProperties = ralronexProperties;
    }

    @PostConstruct
    public void init() {
        this.secretKey = ralronexProperties.getJwt().getSecret();

        // Configured in seconds, kept in milliseconds for Date arithmetic.
        this.tokenValidityInMilliseconds = (MIL * ralronexProperties.getJwt().getTokenValidityInSeconds());

        // For example, a lifetime of 86400 seconds is stored as 86,400,000 ms.
        this.tokenValidityInMillisecondsForRememberMe = (MIL * ralronexProperties.getJwt().getTokenValidityInSecondsForRememberMe());
    }

    public String createToken(Authentication authentication, Boolean rememberMe) {

        Date validity = calculateValidity(rememberMe);

        return Jwts.builder()
            .setSubject(authentication.getName())
            .signWith(SignatureAlgorithm.HS512, secretKey)
            .setExpiration(validity)
            .compact();
    }

    /**
     * rememberMe must be non-null, since the if unboxes it; true picks the remember-me lifetime,
     * so with a one-hour normal lifetime the expiry is now + 3,600,000 ms.
     */
    private Date calculateValidity(Boolean rememberMe){
        Long now = (new Date()).getTime();
        Date validity;
        if (rememberMe) {
            validity = new Date(now + this.tokenValidityInMillisecondsForRememberMe);
        } else {
            validity = new Date(now + this.tokenValidityInMilliseconds);
        }
        return validity;
    }

    @Override
    public boolean validateToken(String authToken) {
        try {
            // Parsing both verifies the signature against secretKey and checks the expiry; a
            // malformed token throws a JwtException that this method does not catch.
            Jwts.parser().setSigningKey(secretKey).parseClaimsJws(authToken);
            return true;
        } catch (SignatureException | ExpiredJwtException e) {
            log.info("Invalid JWT: " + e.getMessage());
            return false;
        }
    }

    public Claims parseToken(String token){
        // Throws instead of returning when the token fails verification, so callers must validate
        // first or handle the exception.
        return Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();
    }

    /**
     * The token's subject as an authenticated user with no authorities.
     */
    @Override
    public Authentication getAuthentication(String token) {
        // The raw token is kept as the credentials of the Authentication.
        return new UsernamePasswordAuthenticationToken(parseToken(token).getSubject(), token, List.of());
    }

}
