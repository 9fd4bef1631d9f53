package com.zenrarex.directreader;

import com.google.gson.JsonParseException;
import com.zenrarex.directreader.accounts.LoginActivity;
import com.zenrarex.directreader.util.StringUtils;

import org.junit.Test;

import java.security.GeneralSecurityException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RulesTest extends AppTestCase {
    @Test
    public void folderTitles() {
        assertEquals("Office", StringUtils.getFolderName("Office", ""));
        assertEquals("sub", StringUtils.getFolderName("Office", "docs/sub"));
        assertEquals("C:/", StringUtils.getFolderName("Office", "C:/"));
    }

    private static String refusal(String answer) {
        try {
            LoginActivity.parseLoginResult(answer);
        } catch (GeneralSecurityException e) {
            return String.valueOf(e.getMessage());
        }
        fail("accepted " + answer);
        return null;
    }

    @Test
    public void signInAnswersWithoutAUserOrATokenAreRefused() throws Exception {
        try {
            LoginActivity.parseLoginResult("");
            fail("accepted an empty answer");
        } catch (JsonParseException e) {
        }
        assertEquals("Invalid email or password.", refusal("{\"errors\":[\"Invalid email or password.\"]}"));
        String user = "\"user\":{\"id\":\"1\",\"email\":\"a@example.com\"}";
        String rest = ",\"facebook\":{},\"requesturl\":{\"command\":\"h/command\",\"clouds\":\"h/clouds\"}";
        assertEquals("null", refusal("{\"auth_token\":\"t\"" + rest + "}"));
        assertEquals("null", refusal("{\"user\":{\"id\":\"1\"},\"auth_token\":\"t\"" + rest + "}"));
        assertEquals("null", refusal("{" + user + ",\"auth_token\":\"\"" + rest + "}"));
        LoginActivity.LoginResult result = LoginActivity.parseLoginResult("{" + user + ",\"auth_token\":\"t\"" + rest + "}");
        assertEquals("https://h/command", result.relayRequestURL);
        assertEquals("https://h/clouds/request", result.relayCloudCreateURL);
    }
}
