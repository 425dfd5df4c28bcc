/*
 * Checks the three form screens without sending anything: what they show when opened, taken from
 * the intent's coordinates and the identity saved in SHARED_PREFS, and how each "autre" choice
 * reveals and hides its extra field. It also checks that a send stops at the connection check,
 * leaving only a toast.
 */
package com.norberix.arbresremarquables.Formulaires;

import static com.norberix.arbresremarquables.Formulaires.Ecrans.IDENTITE;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.IDENTITE_ESP;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.JEANNE;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.assertIdentiteDeJeanne;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.attendre;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.ouvrir;
import static com.norberix.arbresremarquables.Formulaires.Ecrans.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norberix.arbresremarquables.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Opening the three screens, with no form server running. */
@RunWith(RobolectricTestRunner.class)
public class FormulairesTest {

    @Test
    public void chaqueEcranMontreLesCoordonneesEtLIdentiteEnregistree() throws Exception {
        // A French device formats 47,4711616: the screens post a dot.
        Locale.setDefault(Locale.FRANCE);
        // commit writes at once, so the values are in place before ouvrir creates the screens that
        // read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("NOM_PRENOM", JEANNE[0])
                .putString("ADRESSE_MAIL", JEANNE[1])
                .putString("PSEUDO", JEANNE[2])
                .commit();
        // Rows are untyped, so a wrong entry fails at the casts below rather than at compile time.
        Object[][] ecrans = {
                {AjoutArbre2.class, R.id.editTextLatitudeArb, R.id.editTextLongitudeArb, IDENTITE},
                {AjoutAlignement2.class, R.id.editTextLatitudeAli, R.id.editTextLongitudeAli, IDENTITE},
                {AjoutEspaceBoise2.class, R.id.editTextLatitudeEsp, R.id.editTextLongitudeEsp, IDENTITE_ESP}};
        for (Object[] e : ecrans) {
            Activity ecran = ouvrir(((Class<?>) e[0]).asSubclass(Activity.class));
            assertEquals("47.4711616", texte(ecran, (Integer) e[1]));
            assertEquals("-0.5518257", texte(ecran, (Integer) e[2]));
            assertIdentiteDeJeanne(ecran, (int[]) e[3]);
        }
    }

    @Test
    public void chaqueZoneCacheeSuitSaCaseEtLeChoixAutre() throws Exception {
        Activity arbre = ouvrir(AjoutArbre2.class);
        Activity alignement = ouvrir(AjoutAlignement2.class);
        Activity espace = ouvrir(AjoutEspaceBoise2.class);
        Object[][] zones = {
                {arbre, R.id.checkBoxAutreBio, R.id.zone_autre_bio},
                {arbre, R.id.autre_remarquabilite, R.id.zone_autre_remarquabilite},
                {alignement, R.id.checkBoxEspeceAutre, R.id.editAutre},
                {alignement, R.id.checkBoxLienAutre, R.id.editAutreLien},
                {espace, R.id.checkBoxAutreBio, R.id.zone_autre_bio}};
        for (Object[] zone : zones) {
            Activity ecran = (Activity) zone[0];
            CheckBox caseAutre = ecran.findViewById((Integer) zone[1]);
            View rangee = ecran.findViewById((Integer) zone[2]);
            // Each extra field starts hidden and follows its box both ways, so a listener that
            // only ever shows the field fails at the second GONE check.
            assertEquals(View.GONE, rangee.getVisibility());
            caseAutre.setChecked(true);
            assertEquals(View.VISIBLE, rangee.getVisibility());
            caseAutre.setChecked(false);
            assertEquals(View.GONE, rangee.getVisibility());
        }

        // The spinner's last entry is "autre", and selecting it must show layoutNomArbreArb.
        Spinner nomArbre = arbre.findViewById(R.id.spinnerNomArbre);
        View autreNom = arbre.findViewById(R.id.layoutNomArbreArb);
        assertEquals(View.GONE, autreNom.getVisibility());
        nomArbre.setSelection(nomArbre.getCount() - 1);
        // Spinner selection callbacks are posted, so the looper must idle before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("autre", nomArbre.getSelectedItem());
        assertEquals(View.VISIBLE, autreNom.getVisibility());
        // Index 0 is an entry other than "autre", so the field must hide again.
        nomArbre.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, autreNom.getVisibility());
    }

    @Test
    public void sansServeurLaConnexionEstIndisponibleEtRienNEstEnvoye() throws Exception {
        Activity ecran = ouvrir(AjoutArbre2.class);
        ((EditText) ecran.findViewById(R.id.editTextNomPrenom)).setText(JEANNE[0]);
        ecran.findViewById(R.id.buttonValiderArb).performClick();
        // The check's outcome arrives later, so attendre pumps the looper until a toast appears.
        attendre(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La connexion est indisponible"));
        // The dialog that the click opened must be closed again once the check fails.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The form is built, and the identity saved, only after the check succeeds.
        assertFalse(ecran.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).contains("NOM_PRENOM"));
    }
}
