/*
 * Checks that ClientLaunchParameters survives a round trip through its query-string form and its
 * relay URL form, that missing values fall back to defaults, that a constraint built from a query
 * string compares only the fields it names, and that malformed values throw. Parsing goes through
 * fromQueryString or fromUrl and writing through toQueryString or toUrlString. Each parse builds a
 * new object, so the tests compare the results field by field.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClientLaunchParametersTest {
    private static final UUID SESSION = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
    /**
     * In query strings this key is written through Base64.encode and then Extensions.urlEncode,
     * while the guest path below uses the unpadded URL-safe alphabet.
     */
    private static final byte[] KEY = { (byte) 0xfb, (byte) 0xff, 0x3e, 1, 2, 3, 4 };

    @Test
    void queryStringRoundTrips() {
        // Keys are single letters: "r" uses + for a space and %26 for &, "i" holds UTF-8
        // percent-escapes, and "c" appears twice, the second time empty, which yields a
        // two-element array ending in an empty string.
        String query = "?e=Meeting&y=Host&h=relay.test&p=8041&s=" + SESSION + "&k=" + Extensions.urlEncode(Base64.encode(KEY))
            + "&n=-_8&r=Ann+B%26C&l=7&i=T%C3%ADtle&t=fmt&a=SuspendedInput&c=x&c=";
        ClientLaunchParameters clp = ClientLaunchParameters.fromQueryString(query);

        assertEquals(SessionType.Meeting, clp.sessionType);
        assertEquals(ProcessType.Host, clp.processType);
        assertEquals("relay.test", clp.host);
        assertEquals(8041, clp.port);
        assertEquals(SESSION, clp.sessionID);
        assertArrayEquals(KEY, clp.encryptionKey.toArray());
        assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, clp.accessToken.toArray()); // URL-safe, unpadded
        assertEquals("Ann B&C", clp.participantName);
        assertEquals("7", clp.logonSessionID);
        assertEquals("Títle", clp.sessionTitle);
        assertEquals("fmt", clp.nameCallbackFormat);
        assertEquals(EnumSet.of(ClientLaunchParameters.ClientLaunchAttribute.SuspendedInput), clp.attributes);
        assertArrayEquals(new String[] { "x", "" }, clp.customPropertyValueCallbackFormats);
        // The exact input, including the leading ?, is kept unchanged in originalQueryString.
        assertEquals(query, clp.originalQueryString);

        // toQueryString must produce text that fromQueryString reads back to equal fields; the key
        // and token are compared by content because each parse builds new segments.
        ClientLaunchParameters again = ClientLaunchParameters.fromQueryString(clp.toQueryString());
        assertEquals(clp.sessionType, again.sessionType);
        assertEquals(clp.processType, again.processType);
        assertEquals(clp.host, again.host);
        assertEquals(clp.port, again.port);
        assertEquals(clp.sessionID, again.sessionID);
        assertTrue(ByteArraySegment.contentEquals(clp.encryptionKey, again.encryptionKey));
        assertTrue(ByteArraySegment.contentEquals(clp.accessToken, again.accessToken));
        assertEquals(clp.participantName, again.participantName);
        assertEquals(clp.logonSessionID, again.logonSessionID);
        assertEquals(clp.sessionTitle, again.sessionTitle);
        assertEquals(clp.nameCallbackFormat, again.nameCallbackFormat);
        assertEquals(clp.attributes, again.attributes);
        assertArrayEquals(clp.customPropertyValueCallbackFormats, again.customPropertyValueCallbackFormats);

        // missing values fall back to their defaults, and nothing is written back for them
        ClientLaunchParameters empty = ClientLaunchParameters.fromQueryString("?h=relay.test");
        // Without "e" the session type is Support, the process type is Unknown and the port is 0,
        // and writing back emits only e and h, in that order.
        assertEquals(SessionType.Support, empty.sessionType);
        assertEquals(ProcessType.Unknown, empty.processType);
        assertEquals(0, empty.port);
        assertEquals("?e=Support&h=relay.test", empty.toQueryString());
    }

    @Test
    void relayUrlRoundTrips() {
        ClientLaunchParameters clp = new ClientLaunchParameters();
        clp.host = "relay.test";
        clp.port = 8041;
        clp.sessionID = SESSION;
        clp.encryptionKey = new ByteArraySegment(KEY);
        clp.accessToken = new ByteArraySegment(new byte[] { (byte) 0xfb, (byte) 0xff });
        clp.participantName = "Ann B";
        clp.sessionType = SessionType.Access;
        clp.sessionTitle = "a/b c";

        // The scheme given to toUrlString becomes the URI scheme, and fromUrl receives the
        // still-encoded raw path, so the slash and space in "a/b c" must survive the encoding.
        URI uri = URI.create(clp.toUrlString(Constants.RelayUriScheme));
        ClientLaunchParameters parsed = ClientLaunchParameters.fromUrl(uri.getHost(), uri.getPort(), uri.getRawPath());

        assertEquals(Constants.RelayUriScheme, uri.getScheme());
        assertEquals("relay.test", parsed.host);
        assertEquals(8041, parsed.port);
        assertEquals(SESSION, parsed.sessionID);
        assertArrayEquals(KEY, parsed.encryptionKey.toArray());
        assertArrayEquals(clp.accessToken.toArray(), parsed.accessToken.toArray());
        assertEquals("Ann B", parsed.participantName);
        assertEquals(SessionType.Access, parsed.sessionType);
        assertEquals("a/b c", parsed.sessionTitle);
        assertEquals(ProcessType.Host, parsed.processType); // an access token makes a host
        clp.sessionType = null; // left empty, and read back as unset
        // A null session type is read back from the URL as null, unlike the Support default that
        // fromQueryString applies.
        assertNull(ClientLaunchParameters.fromUrl("relay.test", 8041, URI.create(clp.toUrlString(Constants.RelayUriScheme)).getRawPath()).sessionType);

        // A path with only the session id and an unpadded URL-safe key carries no token, so the
        // parse yields a guest with a null accessToken.
        ClientLaunchParameters guest = ClientLaunchParameters.fromUrl("relay.test", 8041, "/" + SESSION + "/" + Base64.encode(KEY).replace('+', '-').replace('/', '_').replace("=", ""));
        assertEquals(ProcessType.Guest, guest.processType);
        assertArrayEquals(KEY, guest.encryptionKey.toArray());
        assertNull(guest.accessToken);
    }

    @Test
    void constraintMatchesOnlyTheFieldsItSets() {
        String key = Extensions.urlEncode(Base64.encode(KEY));
        // This constraint names the session type, session id and key, so the candidates' process
        // type, host, port and participant name do not affect the match.
        ClientLaunchParameters.ClientLaunchParametersConstraint constraint =
            ClientLaunchParameters.ClientLaunchParametersConstraint.constraintFromQueryString("e=Support&s=" + SESSION + "&k=" + key);

        assertTrue(constraint.matches(ClientLaunchParameters.fromQueryString("e=Support&y=Guest&h=any&p=9&r=x&s=" + SESSION + "&k=" + key)));
        // Changing any one named field (type, session id or key) must break the match.
        assertFalse(constraint.matches(ClientLaunchParameters.fromQueryString("e=Meeting&s=" + SESSION + "&k=" + key)));
        assertFalse(constraint.matches(ClientLaunchParameters.fromQueryString("e=Support&s=" + UUID.randomUUID() + "&k=" + key)));
        assertFalse(constraint.matches(ClientLaunchParameters.fromQueryString("e=Support&s=" + SESSION + "&k=AAAA")));

        // no "e" means any session type; "a" needs exactly those attributes
        ClientLaunchParameters.ClientLaunchParametersConstraint attributes =
            ClientLaunchParameters.ClientLaunchParametersConstraint.constraintFromQueryString("a=SuspendedInput");
        assertTrue(attributes.matches(ClientLaunchParameters.fromQueryString("e=Access&a=SuspendedInput")));
        assertFalse(attributes.matches(ClientLaunchParameters.fromQueryString("e=Access")));
        // An empty query string yields a null constraint, not one that matches everything.
        assertNull(ClientLaunchParameters.ClientLaunchParametersConstraint.constraintFromQueryString(""));
    }

    @Test
    void malformedValuesThrow() {
        // The port is parsed as an integer, so trailing letters throw NumberFormatException, while
        // a bad UUID or an unknown enum name throws IllegalArgumentException.
        assertThrows(NumberFormatException.class, () -> ClientLaunchParameters.fromQueryString("p=80a"));
        assertThrows(IllegalArgumentException.class, () -> ClientLaunchParameters.fromQueryString("s=not-a-uuid"));
        assertThrows(IllegalArgumentException.class, () -> ClientLaunchParameters.fromQueryString("e=Bogus"));
        // An unparseable value in a later path segment also throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ClientLaunchParameters.fromUrl("relay.test", 1, "/" + SESSION + "////Bogus"));
    }
}
