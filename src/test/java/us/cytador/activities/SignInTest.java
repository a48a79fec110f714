package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

import app.data.SessionStore;
import us.cytador.ServerTestBase;

public class SignInTest extends ServerTestBase {
    @Test
    public void passwordStepSignsInAndStoresTheSession() {
        Intent next = signIn("alex@example.org", "Password1");
        assertNotNull(next);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alex@example.org", SessionStore.instance.getProfile().login);
    }
}
