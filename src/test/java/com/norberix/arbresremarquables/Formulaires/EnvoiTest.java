/*
 * Sends each form screen to FormServer, which is started once as a separate JVM for the whole
 * class. Each send is checked on both sides: the reply dialog and the closing of the screen, then
 * the record the server wrote, photo included. Opening another form screen afterwards shows that
 * the saved identity fills it. A refused form must stay open and write nothing. The newest record
 * is found by counting the folder's entries, so the tests rely on the server numbering records 1,
 * 2, 3 in a folder that only they fill.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norberix.arbresremarquables.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Sending the three forms to the stand-in form server of stubs/, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class EnvoiTest {

    /**
     * Shared by every test in the class; records pile up across tests because the folder is never
     * emptied.
     */
    private static Process serveur;
    private static Path enregistrements;

    @BeforeClass
    public static void demarrerServeur() throws Exception {
        enregistrements = Files.createTempDirectory("enregistrements");
        // Runs FormServer.java in source-file mode with the JVM that runs the tests, and passes
        // the records folder as its only argument. The relative path means the tests must run from
        // the project root. Its stderr goes to the test output; its stdout is read below.
        serveur = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FormServer.java", enregistrements.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // It prints its first line once it listens.
        String ligne = new BufferedReader(new InputStreamReader(serveur.getInputStream())).readLine();
        // readLine blocks until the server prints or exits; null means it died before listening,
        // e.g. because it could not open port 443.
        assertTrue("le serveur n'a pas démarré", ligne != null && ligne.contains("listening"));
    }

    @AfterClass
    public static void arreterServeur() throws Exception {
        serveur.destroy();
        // Blocks until the process has ended, so the port is free once the class finishes.
        serveur.waitFor();
    }

    @Test
    public void unArbreEstEnregistreEtLIdentiteRemplitLeFormulaireSuivant() throws Exception {
        Properties champs = envoyerEtFermer(ouvrir(AjoutArbre2.class), R.id.buttonValiderArb, IDENTITE,
                R.id.checkBoxChauve, R.id.checkBoxPic, R.id.anciennete);
        assertEquals("Une chauve-souris", champs.getProperty("biodiversite[0]"));
        assertEquals("Un pic vert", champs.getProperty("biodiversite[1]"));
        // Only two biodiversity boxes were checked, so indices stop at 1.
        assertFalse(champs.containsKey("biodiversite[2]"));
        assertEquals("Son ancienneté", champs.getProperty("remarquabilite[0]"));
        // nom_arbre is never set by the test, so Chêne is what the untouched screen sends;
        // nombre_arbre and entretien below are the same case.
        assertEquals("Chêne", champs.getProperty("nom_arbre"));

        // The identity saved after a successful send must fill a different form screen opened
        // next.
        assertIdentiteDeJeanne(ouvrir(AjoutEspaceBoise2.class), IDENTITE_ESP);
    }

    @Test
    public void unAlignementEstEnregistreEtLIdentiteRemplitLeFormulaireSuivant() throws Exception {
        Properties champs = envoyerEtFermer(ouvrir(AjoutAlignement2.class), R.id.buttonValiderAli, IDENTITE,
                R.id.checkBoxSéquoia, R.id.checkBoxCèdre, R.id.checkBoxParcs, R.id.lien_utile);
        // Séquoia was checked before Cèdre, yet Cèdre is at index 0, so the indices do not follow
        // the order of checking.
        assertEquals("Cèdre", champs.getProperty("especes[0]"));
        assertEquals("Séquoia", champs.getProperty("especes[1]"));
        assertEquals("Un ou des parcs", champs.getProperty("lien[0]"));
        assertEquals("Il est très utile en cas de forte chaleur (ombre sur façade…)", champs.getProperty("protection[0]"));
        assertEquals("Moins de 10", champs.getProperty("nombre_arbre"));

        assertIdentiteDeJeanne(ouvrir(AjoutArbre2.class), IDENTITE);
    }

    @Test
    public void unEspaceBoiseEstEnregistreEtLIdentiteRemplitLeFormulaireSuivant() throws Exception {
        Properties champs = envoyerEtFermer(ouvrir(AjoutEspaceBoise2.class), R.id.buttonValiderEsp, IDENTITE_ESP,
                R.id.checkBoxArbre, R.id.checkBoxHerbe, R.id.checkBoxEcureuil, R.id.checkBoxIlot);
        assertEquals("Strate herbacée (herbes)", champs.getProperty("niveaux[0]"));
        assertEquals("Strate arborée (arbres)", champs.getProperty("niveaux[1]"));
        assertEquals("Un écureuil roux", champs.getProperty("biodiversite[0]"));
        assertEquals("Un ilot de fraicheur", champs.getProperty("avis_global[0]"));
        assertEquals("Aucun", champs.getProperty("entretien"));

        assertIdentiteDeJeanne(ouvrir(AjoutAlignement2.class), IDENTITE);
    }

    @Test
    public void unFormulaireRefuseResteOuvertApresOk() throws Exception {
        // Only the email is filled, so the server refuses the form for its empty nomprenom.
        Activity ecran = ouvrir(AjoutEspaceBoise2.class);
        ((EditText) ecran.findViewById(R.id.editTextAdresseMailEsp)).setText(JEANNE[1]);
        // Counts the records already written by other tests, so the last assertion proves that
        // this send added none.
        int avant = enregistrements.toFile().list().length;

        AlertDialog reponse = envoyer(ecran, R.id.buttonValiderEsp);
        String message = shadowOf(reponse).getMessage().toString();
        // A reply without a leading ! is a refusal, and its text names the empty field.
        assertFalse(message.startsWith("!"));
        assertTrue(message.contains("nomprenom"));
        assertEquals("Reponse du serveur : Erreur dans le formulaire", shadowOf(reponse).getTitle().toString());
        ok(reponse);

        // After OK on a refusal the screen stays open and keeps what was typed; on a success it
        // finishes.
        assertFalse(ecran.isFinishing());
        assertEquals(JEANNE[1], texte(ecran, R.id.editTextAdresseMailEsp));
        assertEquals(avant, enregistrements.toFile().list().length);
    }

    /** Fills the identity, checks the boxes, sends, and returns the record the server stored. */
    private static Properties envoyerEtFermer(Activity ecran, int valider, int[] identite, int... cases) throws Exception {
        for (int i = 0; i < identite.length; i++) {
            ((EditText) ecran.findViewById(identite[i])).setText(JEANNE[i]);
        }
        for (int id : cases) {
            ((CheckBox) ecran.findViewById(id)).setChecked(true);
        }
        AlertDialog reponse = envoyer(ecran, valider);
        assertTrue(shadowOf(reponse).getMessage().toString().startsWith("!"));
        ok(reponse);
        assertTrue(ecran.isFinishing());

        // The server takes the first free number from 1 and nothing deletes records, so the entry
        // count is the newest record's number, e.g. the third successful send is read from folder
        // 3.
        File enregistrement = enregistrements.resolve(String.valueOf(enregistrements.toFile().list().length)).toFile();
        Properties champs = new Properties();
        try (Reader in = Files.newBufferedReader(new File(enregistrement, "formulaire.txt").toPath(), StandardCharsets.UTF_8)) {
            champs.load(in);
        }
        assertEquals(JEANNE[0], champs.getProperty("nomprenom"));
        assertEquals(JEANNE[2], champs.getProperty("pseudonyme"));
        assertEquals("47.4711616", champs.getProperty("latitude"));
        // The 300x200 photo, resized so that its longer side is 1024 px.
        BufferedImage photo = ImageIO.read(new File(enregistrement, "photo.jpeg"));
        // ouvrir wrote a 300x200 PNG; the record holds a JPEG scaled by 1024/300, so the height is
        // 200 × 1024 / 300 = 682.67, stored as 682.
        assertEquals(1024, photo.getWidth());
        assertEquals(682, photo.getHeight());
        return champs;
    }

    /** Sends, and checks that the progress dialog's message changes on the main thread alone. */
    private static AlertDialog envoyer(Activity ecran, int valider) throws Exception {
        // The click shows the progress dialog as the latest alert dialog, and its message view is
        // found by the text it shows first.
        ecran.findViewById(valider).performClick();
        ArrayList<View> vues = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(vues, "Vérification de la connexion au serveur en cours", View.FIND_VIEWS_WITH_TEXT);
        // Thread-safe, because a change made off the main thread would be added from that thread;
        // such a change carries a prefix and so fails the comparison below.
        List<String> messages = new CopyOnWriteArrayList<>();
        ((TextView) vues.get(0)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messages.add((Looper.getMainLooper().isCurrentThread() ? "" : "hors du fil principal : ") + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The progress dialog stays the latest until the reply dialog replaces it; attendre idles
        // the looper meanwhile, so both message changes can run.
        attendre(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(List.of("Préparation du formulaire en cours...", "Envoi du formulaire au serveur..."), messages);
        AlertDialog reponse = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(reponse);
        return reponse;
    }

    private static void ok(AlertDialog reponse) {
        reponse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as finishing the screen, before callers check
        // isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
