/*
 * Authenticates each request from a JWT bearer token and then passes it on along the filter chain.
 * resolveToken extracts the token, TokenProvider validates it and builds the Authentication stored
 * in the security context, and the inter-API authorization provider is then applied to the same
 * request. Security failures become a 401 status and other runtime failures a 500, instead of
 * propagating.
 */
package br.com.ralronex.core.security.jwt;

import br.com.ralronex.core.security.authorization.AuthorizationInterApiProvider;

import io.jsonwebtoken.JwtException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

public class JWTFilter extends GenericFilterBean {

    private static final String BEARER = "Bearer ";

    /**
     * Equals the length of BEARER, so the substring drops exactly the prefix: "Bearer abc" gives
     * "abc".
     */
    private static final Integer START_TOKEN = 7;

    private final Logger log = LoggerFactory.getLogger(JWTFilter.class);

    private final TokenProvider tokenProvider;

    private final AuthorizationInterApiProvider authorizationInterApiProvider;

    public JWTFilter(TokenProvider tokenProvider, AuthorizationInterApiProvider authorizationInterApiProvider) {
        this.tokenProvider = tokenProvider;
        this.authorizationInterApiProvider = authorizationInterApiProvider;
    }

    @Override
    @SneakyThrows
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        try {
            HttpStatus statusCode = HttpStatus.valueOf(((HttpServletResponse) servletResponse).getStatus());

            // When the response already carries a 4xx status, nothing below runs, and the request
            // is not passed further down the chain.
            if (!statusCode.is4xxClientError()) {
                HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

                String jwt = resolveToken(httpServletRequest);
                // A missing or unprefixed header yields null and the request continues
                // unauthenticated. validateToken returns false only for bad signatures and expired
                // tokens; other token errors are thrown and land in the 401 branch.
                if (StringUtils.hasText(jwt) && tokenProvider.validateToken(jwt)) {
                    Authentication authentication = tokenProvider.getAuthentication(jwt);
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    authorizationInterApiProvider.apply(httpServletRequest);
                }
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } catch (AuthenticationException | JwtException t) {
            log.error("Security exception {}", t.getMessage(), t);
            ((HttpServletResponse)servletResponse).setStatus(HttpStatus.UNAUTHORIZED.value());
        } catch (RuntimeException t) {
            log.error("Security exception {}", t.getMessage(), t);
            ((HttpServletResponse)servletResponse).setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    private String resolveToken(HttpServletRequest request){
        // The Authorization header is used whenever it is present, and X-AUTH-TOKEN only when
        // Authorization is absent; either value must start with "Bearer ".
        String bearerToken = org.apache.commons.lang3.StringUtils.defaultString(request.getHeader(HttpHeaders.AUTHORIZATION), request.getHeader("X-AUTH-TOKEN"));
        if (StringUtils.hasText(bearerToken) && bearerToken.startsWith(BEARER)) {
            return bearerToken.substring(START_TOKEN, bearerToken.length());
        }
        return null;
    }
}
