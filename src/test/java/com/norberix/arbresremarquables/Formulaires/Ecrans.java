/*
 * Test helpers: screens are built under Robolectric from an intent that points at a freshly
 * written blank PNG and carries fixed coordinates. Their fields are read back as strings and
 * compared with JEANNE. Replies from other threads are awaited by pumping the main looper.
 */
package com.norberix.arbresremarquables.Formulaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norberix.arbresremarquables.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Opens the form screens as the first step of each form starts them, and waits on Volley. */
final class Ecrans {

    /** The name, email and pseudonym fields of AjoutArbre2 and AjoutAlignement2, then of AjoutEspaceBoise2. */
    static final int[] IDENTITE = {R.id.editTextNomPrenom, R.id.editTextAdresseMail, R.id.editTextPseudo};
    static final int[] IDENTITE_ESP = {R.id.editTextNomPrenomEsp, R.id.editTextAdresseMailEsp, R.id.editTextPseudoEsp};
    /**
     * Indexed in step with IDENTITE and IDENTITE_ESP: 0 is the name, 1 the email, 2 the pseudonym.
     */
    static final String[] JEANNE = {"Jeanne Dupont", "jeanne@exemple.fr", "jeannette"};

    private Ecrans() {
    }

    /** Opens the screen with a 300x200 photo and the coordinates 47.4711616, -0.5518257. */
    static <T extends Activity> T ouvrir(Class<T> ecran) throws IOException {
        // A real PNG on disk, so the screen gets a decodable image; it is deleted only when the
        // JVM exits.
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        // path carries a trailing separator, so path plus nom_image, e.g. "/tmp/" +
        // "photo123.png", gives the file's full path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ecran)
                .putExtra("path", photo.getParent() + File.separator)
                .putExtra("nom_image", photo.getName())
                .putExtra("latitude_arbre", 47.4711616)
                .putExtra("longitude_arbre", -0.5518257);
        return Robolectric.buildActivity(ecran, intent).setup().get();
    }

    static String texte(Activity ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    static void assertIdentiteDeJeanne(Activity ecran, int[] identite) {
        for (int i = 0; i < identite.length; i++) {
            assertEquals(JEANNE[i], texte(ecran, identite[i]));
        }
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15_000;
        // Fails after 15 seconds instead of looping forever; the 20 ms sleep lets other threads
        // post their results before the next idle.
        while (!condition.getAsBoolean()) {
            assertTrue("délai dépassé", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
