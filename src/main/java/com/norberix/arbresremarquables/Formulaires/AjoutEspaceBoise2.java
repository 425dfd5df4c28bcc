/*
 * Activity that collects a woodland-area survey (contact identity, location, habitat spinners and
 * checkboxes, a photo) and posts it as a form to a remote endpoint. The Valider button first sends
 * an empty POST as a connectivity probe; only a reply leads to Internet(), which builds the real
 * form in getParams and shows the server's reply through Dialog_Popup. A single progress dialog
 * spans both requests and is dismissed on every outcome. Name, email and pseudonym persist in
 * shared preferences: loadData fills them at startup and saveData stores them just before each
 * submission is queued.
 */
package com.norberix.arbresremarquables.Formulaires;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norberix.arbresremarquables.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AjoutEspaceBoise2 extends AppCompatActivity {
    /**
     * Preference file name and keys under which the three identity fields are stored and read
     * back.
     */
    public static final String SHARED_PREFS = "SHARED_PREFS";
    public static final String TEXT_NOM_PRENOM = "NOM_PRENOM";
    public static final String TEXT_ADRESSE_MAIL = "ADRESSE_MAIL";
    public static final String TEXT_PSEUDO = "PSEUDO";

    private EditText editTextNomPrenom;
    private EditText editTextAdresseMail;
    private EditText editTextPseudo;
    private EditText editTextAdresse;
    private EditText editTextObservations;
    private EditText editTextLongitude;
    private EditText editTextLatitude;
    private Spinner spinnerTypeEspace;
    private Spinner spinnerNbArbres;
    private Spinner spinnerNbEspeces;
    private Spinner spinnerEau;
    private Spinner spinnerAbris;
    private Spinner spinnerEclairage;
    private Spinner spinnerOmbre;
    private Spinner spinnerEntretien;
    private CheckBox checkBoxArbuste;
    private CheckBox checkBoxArbre;
    private CheckBox checkBoxHerbe;
    private CheckBox checkBoxEcureuil;
    private CheckBox checkBoxChauve;
    private CheckBox checkBoxCapricorne;
    private CheckBox checkBoxChouette;
    private CheckBox checkBoxPic;
    private CheckBox checkBoxAutreBio;
    private EditText editTextAutreBiodiv;
    private CheckBox checkBoxRefuge;
    private CheckBox checkBoxIlot;
    private CheckBox checkBoxPaysager;

    /**
     * Cache for the encoded photo: the image is decoded, resized and Base64-encoded only while
     * this is still the initial value, and the stored string is reused afterwards.
     */
    private String ImageB64 = "";
    /**
     * Both the connectivity probe and the real submission POST to this same endpoint.
     */
    private String url = "https://www.forms.example/arbres1/formulaires/formulaire_espaceboise.php";
    private String pathToPicture;

    /**
     * Created when the button is pressed and shared by the probe and the submission callbacks,
     * which update its message and dismiss it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajout_espace_boise2);

        editTextNomPrenom = findViewById(R.id.editTextNomPrenomEsp);
        editTextAdresseMail = findViewById(R.id.editTextAdresseMailEsp);
        editTextPseudo = findViewById(R.id.editTextPseudoEsp);
        editTextAdresse = findViewById(R.id.editTextAdresse);
        editTextObservations = findViewById(R.id.editTextObservation);
        editTextLatitude = findViewById(R.id.editTextLatitudeEsp);
        editTextLongitude = findViewById(R.id.editTextLongitudeEsp);

        checkBoxEcureuil = findViewById(R.id.checkBoxEcureuil);
        checkBoxChauve = findViewById(R.id.checkBoxChauve);
        checkBoxCapricorne = findViewById(R.id.checkBoxCapricorne);
        checkBoxChouette = findViewById(R.id.checkBoxChouette);
        checkBoxPic = findViewById(R.id.checkBoxPic);
        checkBoxAutreBio = findViewById(R.id.checkBoxAutreBio);
        editTextAutreBiodiv = findViewById(R.id.editTextAutreBiodiv);

        // Shows the free-text "other species" zone only while its checkbox is ticked; the text
        // itself is sent whether or not the zone is visible.
        checkBoxAutreBio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                findViewById(R.id.zone_autre_bio).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.zone_autre_bio).setVisibility(View.GONE);
            }
        });

        checkBoxArbre = findViewById(R.id.checkBoxArbre);
        checkBoxArbuste = findViewById(R.id.checkBoxArbuste);
        checkBoxHerbe = findViewById(R.id.checkBoxHerbe);

        checkBoxRefuge = findViewById(R.id.checkBoxRefuge);
        checkBoxIlot = findViewById(R.id.checkBoxIlot);
        checkBoxPaysager = findViewById(R.id.checkBoxPaysager);

        spinnerTypeEspace =  this.findViewById(R.id.spinnerEspaceEsp);
        spinnerNbArbres =  this.findViewById(R.id.spinnerNbArbresEsp);
        spinnerNbEspeces =  this.findViewById(R.id.spinnerNbEsp);
        spinnerEau =  this.findViewById(R.id.spinnerPtEau);
        spinnerAbris =  this.findViewById(R.id.spinnerAbris);
        spinnerEclairage =  this.findViewById(R.id.spinnerEclairage);
        spinnerOmbre =  this.findViewById(R.id.spinnerOmbre);
        spinnerEntretien =  this.findViewById(R.id.spinnerEntretien);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The photo path is the concatenation of the two extras, so "path" is expected to end
            // with a separator.
            pathToPicture = bundle.getString("path") + bundle.getString("nom_image");

            // Bundle.getDouble yields 0.0 for an absent key, so missing coordinates show up as
            // 0.0000000.
            Double latitude_arbre = bundle.getDouble("latitude_arbre");
            Double longitude_arbre = bundle.getDouble("longitude_arbre");

            // String.format uses the device locale, which may write a decimal comma; replacing it
            // gives a dot form such as 48.8566140 whatever the locale.
            String latitude = String.format("%.7f", latitude_arbre).replace(",",".");
            String longitude = String.format("%.7f", longitude_arbre).replace(",",".");

            editTextLatitude.setText(latitude);
            editTextLongitude.setText(longitude);
        }

        Button buttonValider = findViewById(R.id.buttonValiderEsp);
        buttonValider.setOnClickListener(v -> {
            dialog = ProgressDialog.show(AjoutEspaceBoise2.this, "", "Vérification de la connexion au serveur en cours", true);
            // Check that the server answers before sending the form
            RequestQueue MyRequestQueue = Volley.newRequestQueue(AjoutEspaceBoise2.this);
            // The probe sends no parameters; any reply, whatever its content, counts as the server
            // being reachable.
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The progress dialog stays open here and is reused by Internet() for the
                    // submission stages.
                    Internet();
                    MyRequestQueue.stop();
                }
            }, new Response.ErrorListener() {
                // On probe failure nothing is sent and saveData is not called, so the identity
                // fields are not stored.
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "La connexion est indisponible pour le moment" +
                                    "\nVeuillez réessayez plus tard"
                            , Toast.LENGTH_SHORT).show();
                    MyRequestQueue.stop();
                }
            });
            MyRequestQueue.add(MyStringRequest);
        });
        // Runs last, after the identity EditTexts are bound, and overwrites them with stored
        // values or with empty strings on first launch.
        loadData();
    }

    /**
     * apply() writes asynchronously; the values are only the three identity fields, not the survey
     * answers.
     */
    public void saveData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TEXT_NOM_PRENOM, editTextNomPrenom.getText().toString());
        editor.putString(TEXT_ADRESSE_MAIL, editTextAdresseMail.getText().toString());
        editor.putString(TEXT_PSEUDO, editTextPseudo.getText().toString());
        editor.apply();
    }

    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        String textNomPrenom = sharedPreferences.getString(TEXT_NOM_PRENOM, "");
        String textAdresseMail = sharedPreferences.getString(TEXT_ADRESSE_MAIL, "");
        String textPseudo = sharedPreferences.getString(TEXT_PSEUDO, "");

        editTextNomPrenom.setText(textNomPrenom);
        editTextAdresseMail.setText(textAdresseMail);
        editTextPseudo.setText(textPseudo);
    }

    private String get_TextNomPrenom() {
        return editTextNomPrenom.getText().toString();
    }
    private String get_TextPseudo() {
        return editTextPseudo.getText().toString();
    }
    private String get_TextMail() {
        return editTextAdresseMail.getText().toString();
    }
    private String get_TextAdresse() {
        return editTextAdresse.getText().toString();
    }
    private String get_Longitude() {
        return editTextLongitude.getText().toString();
    }
    private String get_Latitude() {
        return editTextLatitude.getText().toString();
    }
    private String get_TextEmplacement() {
        return spinnerTypeEspace.getSelectedItem().toString();
    }
    private String get_TextObservations() {
        return editTextObservations.getText().toString();
    }
    private String get_TextNbArbre() {
        return spinnerNbArbres.getSelectedItem().toString();
    }
    /**
     * Each ticked stratum adds one label, in arbuste, herbe, arbre order; with none ticked the
     * list is empty and no niveaux key is sent.
     */
    private ArrayList<String> get_TextNiveaux() {
        ArrayList<String> temp = new ArrayList<>();
        if (checkBoxArbuste.isChecked()) temp.add("Strate arbustive (arbustes)");
        if (checkBoxHerbe.isChecked()) temp.add("Strate herbacée (herbes)");
        if (checkBoxArbre.isChecked()) temp.add("Strate arborée (arbres)");
        return temp;
    }
    private String get_TextNbespeces() {
        return spinnerNbEspeces.getSelectedItem().toString();
    }
    private String get_TextPointEau() {
        return spinnerEau.getSelectedItem().toString();
    }
    private String get_TextPointOmbre() {
        return spinnerOmbre.getSelectedItem().toString();
    }
    private String get_TextEclairage() {
        return spinnerEclairage.getSelectedItem().toString();
    }
    private String get_TextAbrisAnimaux() {
        return spinnerAbris.getSelectedItem().toString();
    }
    /**
     * Labels follow the checkbox order; ticking "autre" adds only the word "autre", while its
     * details travel separately as autre_biodiversite.
     */
    private ArrayList<String> get_Biodiversite() {
        ArrayList<String> temp = new ArrayList<>();
        if (checkBoxEcureuil.isChecked()) temp.add("Un écureuil roux");
        if (checkBoxChauve.isChecked()) temp.add("Une chauve-souris");
        if (checkBoxCapricorne.isChecked()) temp.add("Un capricorne");
        if (checkBoxChouette.isChecked()) temp.add("Une chouette hulotte");
        if (checkBoxPic.isChecked()) temp.add("Un pic vert");
        if (checkBoxAutreBio.isChecked()) temp.add("autre");
        return temp;
    }
    private String get_AutreBiodiversite() {
        return editTextAutreBiodiv.getText().toString();
    }
    private String get_TextEntretien() {
        return spinnerEntretien.getSelectedItem().toString();
    }
    /**
     * Same pattern as the strata: one label per ticked checkbox, an empty list when none are
     * ticked.
     */
    private ArrayList<String> get_TextAvisGlobal() {
        ArrayList<String> temp = new ArrayList<>();
        if (checkBoxRefuge.isChecked()) temp.add("Un refuge important de biodiversité");
        if (checkBoxIlot.isChecked()) temp.add("Un ilot de fraicheur");
        if (checkBoxPaysager.isChecked()) temp.add("Un espace paysager à protéger");
        return temp;
    }

    /**
     * Scales the longer side to 1024 px, keeping the aspect ratio by integer division, then
     * JPEG-encodes and Base64-encodes the result; smaller images are enlarged too.
     */
    public static String convert(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 0;
        int newHeight = 0;
        // Example: 4000x3000 gives 1024x(3000*1024/4000)=1024x768; 3000x4000 gives 768x1024;
        // 500x400 gives 1024x819 because 409600/500=819.2 truncates. The three branches cover
        // every width/height pair.
        if (width > height) {
            newWidth = 1024;
            newHeight = height * 1024 / width;
        } else if (width < height) {
            newHeight = 1024;
            newWidth = width * 1024 / height;
        } else if (width == height) {
            newHeight = 1024;
            newWidth = 1024;
        }
        // The filter flag requests bilinear filtering while resampling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG, as the data URL that carries it declares, at the best quality.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        // Base64.DEFAULT inserts line breaks into the output; that text is what follows the
        // data-URL prefix in the form field.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Chooses the dialog title from the first character of the server reply and shows the whole
     * reply as the message.
     */
    private void Dialog_Popup(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        boolean if_succes;
        // A reply starting with '!' means the record was added
        if_succes = text.startsWith("!");
        if (!if_succes) {
            alert.setTitle("Reponse du serveur : Erreur dans le formulaire");
        } else {
            alert.setTitle("Reponse du serveur : Ajout de l'enregistrement");
        }
        alert.setMessage(text);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only a successful addition closes the activity; after an error the form stays
                // filled so the user can correct it and resend.
                if (if_succes) finish();
            }
        });
        alert.show();
    }

    /**
     * Second stage of submission, reached only after the probe gets a reply; each call builds its
     * own request queue and stops it once either callback has run.
     */
    final void Internet() {
        RequestQueue MyRequestQueue = Volley.newRequestQueue(AjoutEspaceBoise2.this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                dialog.dismiss();
                Dialog_Popup(response);
                MyRequestQueue.stop();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Échec de l'envoi du formulaire au serveur suite à une déconnexion.\nVeuillez réessayer\nSi le problème persite essayer depuis une connexion internet plus stable",
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
                MyRequestQueue.stop();
            }
        }) {
            // Volley calls this while building the request body off the main thread, which is why
            // dialog messages are posted with runOnUiThread.
            protected Map<String, String> getParams() {
                runOnUiThread(() -> dialog.setMessage("Préparation du formulaire en cours..."));
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("nomprenom", get_TextNomPrenom());
                MyData.put("pseudonyme", get_TextPseudo());
                MyData.put("email", get_TextMail());
                MyData.put("addresse", get_TextAdresse());
                // Photo encoding happens here, lazily, so the expensive resize runs during sending
                // rather than when the form opens.
                if (ImageB64 == "")
                    ImageB64 = "data:image/jpeg;base64,"+convert(BitmapFactory.decodeFile(pathToPicture));
                MyData.put("uploadedFile", ImageB64);
                MyData.put("longitude", get_Longitude());
                MyData.put("latitude", get_Latitude());
                MyData.put("espace", get_TextEmplacement());
                MyData.put("observation", get_TextObservations());
                MyData.put("nombre_arbre", get_TextNbArbre());

                ArrayList<String> niveaux = get_TextNiveaux();
                // Indexed keys keep each selection as a separate field: with arbuste and arbre
                // ticked this sends niveaux[0]=Strate arbustive (arbustes) and niveaux[1]=Strate
                // arborée (arbres).
                for (int i = 0; i < niveaux.size(); i++) MyData.put("niveaux[" + i + "]", niveaux.get(i));

                MyData.put("nombre_especes", get_TextNbespeces());
                MyData.put("point_eau", get_TextPointEau());
                MyData.put("point_ombre", get_TextPointOmbre());
                MyData.put("eclairage", get_TextEclairage());
                MyData.put("abris_animaux", get_TextAbrisAnimaux());

                ArrayList<String> biodiversite = get_Biodiversite();
                for (int i = 0; i < biodiversite.size(); i++) MyData.put("biodiversite[" + i + "]", biodiversite.get(i));

                // Sent even when the "autre" checkbox is unticked, possibly as an empty string.
                MyData.put("autre_biodiversite", get_AutreBiodiversite());
                MyData.put("entretien", get_TextEntretien());

                ArrayList<String> avis_global = get_TextAvisGlobal();
                for (int i = 0; i < avis_global.size(); i++) MyData.put("avis_global[" + i + "]", avis_global.get(i));
                runOnUiThread(() -> dialog.setMessage("Envoi du formulaire au serveur..."));
                return MyData;
            }
        };
        // Stores the identity fields before the request is queued, so they are kept even if the
        // send later fails.
        saveData();
        MyRequestQueue.add(MyStringRequest);
    }
}
