package zalmerio.middleware.rest.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.impl.DefaultJwtParser;

import org.junit.Test;

/** REST tokens: what login hands out is what the authentication filter accepts, and nothing else. */
public class ZalmerioJwtCreatorTest {

	private static Jws<Claims> parseAsTheFilterDoes(String token) {
		DefaultJwtParser parser = new DefaultJwtParser();
		parser.setSigningKey(ZalmerioJwtCreator.getInstance().getSigningKey());
		return parser.parseClaimsJws(token);
	}

	@Test
	public void issuedTokenVerifiesWithTheServerKeyAndCarriesTheUser() {
		String token = ZalmerioJwtCreator.getInstance().createJWT(new JwtRequest("id-1", "ZalmeRio", "alice"), 60000);
		Claims claims = parseAsTheFilterDoes(token).getBody();
		assertEquals("alice", claims.getSubject());
		assertEquals("ZalmeRio", claims.getIssuer());
		assertEquals("id-1", claims.getId());

		String[] parts = token.split("\\.");
		String forged = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
		try {
			parseAsTheFilterDoes(forged);
			fail("a token with a wrong signature was accepted");
		} catch (SignatureException expected) {
		}
	}

	@Test(expected = ExpiredJwtException.class)
	public void expiredTokenIsRejected() throws Exception {
		String token = ZalmerioJwtCreator.getInstance().createJWT(new JwtRequest("id-2", "ZalmeRio", "bob"), 1);
		Thread.sleep(1100); // the expiry is kept in whole seconds
		parseAsTheFilterDoes(token);
	}
}
