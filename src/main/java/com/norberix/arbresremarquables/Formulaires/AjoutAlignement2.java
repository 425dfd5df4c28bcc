/*
 * Collects a survey form about a tree alignment, fills in coordinates and a picture path passed by
 * the previous screen, and posts everything as form fields with Volley. Tapping validate first
 * sends an empty POST to the same address as a connectivity probe, and only a successful reply
 * calls Internet(), which builds the real request. The body is assembled in getParams from the
 * getter methods: checkbox groups become indexed keys and the photo becomes a resized JPEG data
 * URL cached in ImageB64. Identity fields are stored in shared preferences when a submission is
 * queued and restored on each onCreate, while one progress dialog is opened by the tap and closed
 * by whichever callback ends the exchange.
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

/**
 * All state lives in the fields and views of this activity, and the views are read when Volley
 * asks for the parameters, not at the moment the button is tapped.
 */
public class AjoutAlignement2 extends AppCompatActivity {
    /**
     * Preference file name and keys shared by saveData and loadData; renaming any of them leaves
     * the values already stored under the old name unread.
     */
    public static final String SHARED_PREFS = "SHARED_PREFS";
    public static final String TEXT_NOM_PRENOM = "NOM_PRENOM";
    public static final String TEXT_ADRESSE_MAIL = "ADRESSE_MAIL";
    public static final String TEXT_PSEUDO = "PSEUDO";

    /**
     * Full path of the photo file, built in onCreate from two extras and decoded only when the
     * form is first sent.
     */
    private String pathToPicture;
    /**
     * Holds the photo as a data URL once built; while it still holds this initial empty value,
     * getParams knows conversion has not run, so a resend after a failed upload reuses the encoded
     * image instead of decoding and compressing again.
     */
    private String ImageB64 = "";

    private EditText editTextNomPrenom;
    private EditText editTextAdresseMail;
    private EditText editTextPseudo;
    private EditText editTextAdresse;
    private EditText editTextObservations;
    private EditText editTextLongitude;
    private EditText editTextLatitude;
    private Spinner  spinnerEspace;
    private Spinner  spinnerVerif_Botaniste;

    //Espece & lien
    private Spinner spinnernombre_arbre;
    private Spinner spinnernombre_espece;
    private CheckBox CheckBox_chene;
    private CheckBox CheckBox_frene;
    private CheckBox CheckBox_peuplier;
    private CheckBox CheckBox_pin;
    private CheckBox CheckBox_cedre;
    private CheckBox CheckBox_erable;
    private CheckBox CheckBox_sequoia;
    private CheckBox CheckBox_platane;
    private CheckBox CheckBox_marronier;
    private CheckBox CheckBox_chataignier;
    private CheckBox CheckBox_hetre;
    private CheckBox CheckBox_magniolia;
    private CheckBox CheckBox_tilleul;
    private CheckBox CheckBox_autre_arbe;
    private EditText editTextAutreEspece;
    private EditText editTextAutreArbre;
    private EditText editTextNomBotanique;
    private CheckBox CheckBox_espace_boise;
    private CheckBox CheckBox_parc;
    private CheckBox CheckBox_autre_ali;
    private CheckBox CheckBox_autre_lien;
    private EditText editAutreLien;

    //Protection
    private CheckBox CheckBox_lien_relie;
    private CheckBox CheckBox_lien_impact;
    private CheckBox CheckBox_lien_utile;
    private CheckBox CheckBox_lien_compose;

    /**
     * Created on each validate tap and dismissed by the callback that ends the exchange;
     * Internet() and getParams update this same instance, so it must already be showing before
     * Internet() runs.
     */
    ProgressDialog dialog;
    /**
     * Single endpoint used both for the connectivity probe and for the real submission.
     */
    private String url = "https://www.association-nature.example/arbres1/formulaires/formulaire_alignement.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajout_alignement2);

        editTextNomPrenom    = findViewById(R.id.editTextNomPrenom);
        editTextAdresseMail  = findViewById(R.id.editTextAdresseMail);
        editTextPseudo       = findViewById(R.id.editTextPseudo);
        editTextAdresse      = findViewById(R.id.editTextAdresseAlignement);
        editTextObservations = findViewById(R.id.editTextObservation);
        editTextLatitude     = findViewById(R.id.editTextLatitudeAli);
        editTextLongitude    = findViewById(R.id.editTextLongitudeAli);
        editTextNomBotanique = findViewById(R.id.editTextNomBotanique);

        spinnerEspace           = findViewById(R.id.spinnerEspace);
        spinnerVerif_Botaniste  = findViewById(R.id.spinnerverif_botaniste);

        spinnernombre_arbre     = findViewById(R.id.spinnerNombresArbres);
        spinnernombre_espece    = findViewById(R.id.spinnerNombresEspeces);
        CheckBox_chene          = findViewById(R.id.checkBoxChene);
        CheckBox_frene          = findViewById(R.id.checkBoxFrene);
        CheckBox_peuplier       = findViewById(R.id.checkBoxPeuplier);
        CheckBox_pin            = findViewById(R.id.checkBoxPin);
        CheckBox_cedre          = findViewById(R.id.checkBoxCèdre);
        CheckBox_erable         = findViewById(R.id.checkBoxErable);
        CheckBox_sequoia        = findViewById(R.id.checkBoxSéquoia);
        CheckBox_platane        = findViewById(R.id.checkBoxPlatane);
        CheckBox_marronier      = findViewById(R.id.checkBoxMarronnier);
        CheckBox_chataignier    = findViewById(R.id.checkBoxChataignier);
        CheckBox_hetre          = findViewById(R.id.checkBoxHetre);
        CheckBox_magniolia      = findViewById(R.id.checkBoxMagniolia);
        CheckBox_tilleul        = findViewById(R.id.checkBoxTilleul);

        CheckBox_autre_arbe     = findViewById(R.id.checkBoxEspeceAutre);
        editTextAutreEspece     = findViewById(R.id.editTextAutreEspece);
        // Shows the editAutre view only while the other-species box is checked; the text field
        // behind it is still read and sent when hidden.
        CheckBox_autre_arbe.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                findViewById(R.id.editAutre).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.editAutre).setVisibility(View.GONE);
            }
        });

        CheckBox_espace_boise = findViewById(R.id.checkBoxEspaceBoise);
        CheckBox_parc         = findViewById(R.id.checkBoxParcs);
        CheckBox_autre_ali    = findViewById(R.id.checkBoxAutresAlignement);
        CheckBox_autre_lien   = findViewById(R.id.checkBoxLienAutre);
        editAutreLien         = findViewById(R.id.editTextAutreLien);

        // Same toggle for the other-link box, driving the editAutreLien view; its text is sent
        // whatever the visibility.
        CheckBox_autre_lien.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                findViewById(R.id.editAutreLien).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.editAutreLien).setVisibility(View.GONE);
            }
        });

        //Protections
        CheckBox_lien_relie   = findViewById(R.id.lien_relie);
        CheckBox_lien_impact  = findViewById(R.id.lien_impact);
        CheckBox_lien_utile   = findViewById(R.id.lien_utile);
        CheckBox_lien_compose = findViewById(R.id.lien_compose);

        // Réception du chemin de l'image et des coordonnées
        Bundle bundle = getIntent().getExtras();
        // Without extras the coordinate fields stay empty and pathToPicture stays null.
        if(bundle!= null){
            // Directory and file name arrive as separate extras and are joined with nothing in
            // between, so the path extra has to end with the separator already.
            this.pathToPicture = bundle.getString("path") + bundle.getString("nom_image");
            Double latitude_arbre  = bundle.getDouble("latitude_arbre");
            Double longitude_arbre = bundle.getDouble("longitude_arbre");
            // Seven decimals, with the comma a locale such as French produces turned back into a
            // point: 45.1234567 is formatted as 45,1234567 and becomes 45.1234567 again. A missing
            // key reads as 0.0 and gives 0.0000000.
            String latitude        = String.format("%.7f", latitude_arbre).replace(",", ".");
            String longitude       = String.format("%.7f", longitude_arbre).replace(",", ".");
            editTextLatitude.setText(latitude);
            editTextLongitude.setText(longitude);
        }

        Button buttonValider = findViewById(R.id.buttonValiderAli);
        buttonValider.setOnClickListener(v -> {
            // Indeterminate dialog that blocks the screen until one of the callbacks below or in
            // Internet() dismisses it.
            dialog=ProgressDialog.show(this,"","Vérification de la connexion au serveur en cours",true);
            // A fresh queue per tap; each callback stops it, so the queue lives only for this one
            // probe.
            RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
            // The probe carries no parameters; its only use is to learn whether the server answers
            // at all.
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Any successful reply, whatever its body, counts as connected; the dialog
                    // stays open and is handed over to the real upload.
                    Internet();
                    MyRequestQueue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No submission is attempted after a failed probe, so no data is saved and the
                    // image is not converted.
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(),"La connexion est indisponible pour le moment\nVeuillez réessayez plus tard", Toast.LENGTH_SHORT).show();
                    MyRequestQueue.stop();
                }
            });
            MyRequestQueue.add(MyStringRequest);
        });
        // Runs after the views are bound and restores the identity fields last saved; absent keys
        // give empty text.
        loadData();
    }

    /**
     * Persists only the three identity fields, asynchronously through apply; called from
     * Internet() just before the request is queued, so they are kept even if the upload later
     * fails.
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
        String textNomPrenom  = sharedPreferences.getString(TEXT_NOM_PRENOM, "");
        String textAdresseMail = sharedPreferences.getString(TEXT_ADRESSE_MAIL, "");
        String textPseudo     = sharedPreferences.getString(TEXT_PSEUDO, "");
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
        return  editTextAdresseMail.getText().toString();
    }

    private String get_TextAdresse() {
        return  editTextAdresse.getText().toString();
    }

    private String get_Longitude() {
        return  editTextLongitude.getText().toString();
    }

    private String get_Latitude() {
        return  editTextLatitude.getText().toString();
    }

    private String get_TextEmplacement() {
        return  spinnerEspace.getSelectedItem().toString();
    }

    private String get_TextObservations() {
        return  editTextObservations.getText().toString();
    }

    private String get_Nom_Botanique() { return editTextNomBotanique.getText().toString(); }

    private String get_Verification_Botaniste() { return spinnerVerif_Botaniste.getSelectedItem().toString();}

    /**
     * Collects the labels of the checked species in the fixed order below; with oak and pine
     * checked the list is [Chêne, Pin]. The other box adds only the word autre, while its free
     * text travels separately under autre_especes.
     */
    private ArrayList<String> get_Especes() {
        ArrayList<String> temp = new ArrayList<>();
        if(CheckBox_chene.isChecked())
        {
            temp.add("Chêne");
        }
        if(CheckBox_frene.isChecked())
        {
            temp.add("Frêne");
        }
        if(CheckBox_peuplier.isChecked())
        {
            temp.add("Peuplier");
        }
        if(CheckBox_pin.isChecked())
        {
            temp.add("Pin");
        }
        if(CheckBox_cedre.isChecked())
        {
            temp.add("Cèdre");
        }
        if(CheckBox_erable.isChecked())
        {
            temp.add("Érable");
        }
        if(CheckBox_sequoia.isChecked())
        {
            temp.add("Séquoia");
        }
        if(CheckBox_platane.isChecked())
        {
            temp.add("Platane");
        }
        if(CheckBox_marronier.isChecked())
        {
            temp.add("Marronnier");
        }
        if(CheckBox_chataignier.isChecked())
        {
            temp.add("Châtaignier");
        }
        if(CheckBox_hetre.isChecked())
        {
            temp.add("Hêtre");
        }
        if(CheckBox_magniolia.isChecked())
        {
            temp.add("Magnolia");
        }
        if(CheckBox_tilleul.isChecked())
        {
            temp.add("Tilleul");
        }
        if(CheckBox_autre_arbe.isChecked())
        {
            temp.add("autre");
        }
        return temp;
    }

    private String get_Autre_Nom_Arbre() {
        return  editTextAutreEspece.getText().toString();
    }

    /**
     * Same scheme for what the alignment connects to; the other box adds autre and its text goes
     * out as autre_lien.
     */
    private ArrayList<String> get_Lien() {
        ArrayList<String> temp = new ArrayList<>();
        if(CheckBox_espace_boise.isChecked())
        {
            temp.add("Un espace boisé");
        }
        if(CheckBox_parc.isChecked())
        {
            temp.add("Un ou des parcs");
        }
        if(CheckBox_autre_ali.isChecked())
        {
            temp.add("D'autre(s) alignement(s)");
        }
        if(CheckBox_autre_lien.isChecked())
        {
            temp.add("autre");
        }
        return temp;
    }

    private String get_Autre_Lien() {
        return  editAutreLien.getText().toString();
    }

    /**
     * Each checked reason is sent as its full sentence, so the server receives the text itself
     * rather than a code.
     */
    private ArrayList<String> get_Protection() {
        ArrayList<String> temp = new ArrayList<>();
        if (CheckBox_lien_relie.isChecked())
        {
            temp.add("Il relie d'autres espaces végétalisés entre eux (continuité écologique)");
        }
        if (CheckBox_lien_impact.isChecked())
        {
            temp.add("Il est impactant au niveau paysager");
        }
        if (CheckBox_lien_utile.isChecked())
        {
            temp.add("Il est très utile en cas de forte chaleur (ombre sur façade…)");
        }
        if (CheckBox_lien_compose.isChecked())
        {
            temp.add("Il est composé d'arbres remarquables");
        }
        return temp;
    }

    private String get_Nb_Espece() {
        return  spinnernombre_espece.getSelectedItem().toString();
    }

    private String get_Nb_Arbre() {
        return  spinnernombre_arbre.getSelectedItem().toString();
    }

    // Partie Image
    public static String convert(Bitmap bitmap)
    {
        // Scales the bitmap so its longer side is 1024 pixels and the shorter one keeps the ratio,
        // then returns the JPEG bytes as Base64. A 4000×3000 photo gives 1024×768 and a 3000×4000
        // one gives 768×1024; smaller pictures are enlarged to the same size.
        int new_width = 0;
        int new_height = 0;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int max = 1024;

        if (width > height)
        {
            // landscape

            new_width = max;

            // Integer arithmetic truncates: a 1000×333 bitmap gives 333*1024/1000 = 340 (340.99
            // cut down).
            new_height = height * max / width;
        }
        else if (width < height)
        {
            // portrait
            new_height = max;

            new_width = width * max / height;
        }
        else if (width == height)
        {
            // square

            new_height = max;

            new_width = max;
        }

        // Recréation d'un new bit map resize
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG, as the data URL that carries it declares, at the best quality.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG , 100, output);

        // DEFAULT flags wrap the encoded text into lines; the caller adds the data URL header in
        // front.
        return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
    }

    // Une réponse commençant par "!" signale un ajout réussi
    private void Dialog_Popup(String text)
    {
        // The title depends on the prefix, and the whole server text, prefix included, is shown as
        // the message.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        boolean if_succes=text.startsWith("!");

        if(!if_succes)
            alert.setTitle("Reponse du serveur : Erreur dans le formulaire");
        else
            alert.setTitle("Reponse du serveur : Ajout de l'enregistrement");
        alert.setMessage(text);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Closing the activity only on success leaves the filled form in place after a
                // server-side error, so it can be corrected and sent again.
                if(if_succes)
                    finish();
            }
        });
        alert.show();
    }

    /**
     * Sends the actual form: a new queue carries one POST whose body comes from getParams, the
     * server text is shown through Dialog_Popup on reply, and a toast appears on failure. Expects
     * dialog to be showing, as the validate tap arranges.
     */
    final void Internet()
    {
        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // Dismissed before the popup opens so the two dialogs never overlap.
                dialog.dismiss();
                Dialog_Popup(response);
                MyRequestQueue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(),"Échec de l'envoi du formulaire au serveur suite à une déconnexion.\nVeuillez réessayer\nSi le problème persite essayer depuis une connexion internet plus stable",Toast.LENGTH_LONG).show();
                // The cached image in ImageB64 survives this failure, so the next attempt skips
                // conversion.
                dialog.dismiss();
                MyRequestQueue.stop();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams while building the body on its worker thread, so dialog
                // updates are posted to the main thread.
                runOnUiThread(() -> dialog.setMessage("Préparation du formulaire en cours..."));
                Map<String, String> MyData = new HashMap<String, String>();

                MyData.put("nomprenom", get_TextNomPrenom());
                MyData.put("pseudonyme", get_TextPseudo());
                MyData.put("email", get_TextMail());
                MyData.put("addresse", get_TextAdresse());

                // First send only: the photo file is decoded and converted here, and later sends
                // reuse the cached string.
                if(ImageB64=="")
                {
                    ImageB64="data:image/jpeg;base64,"+AjoutAlignement2.convert(BitmapFactory.decodeFile(pathToPicture));
                }
                MyData.put("uploadedFile", ImageB64);

                MyData.put("longitude", get_Longitude());
                MyData.put("latitude", get_Latitude());

                MyData.put("espace", get_TextEmplacement());

                MyData.put("observation", get_TextObservations());

                MyData.put("nom_botanique", get_Nom_Botanique());
                MyData.put("nom_botanique_verifie", get_Verification_Botaniste());
                MyData.put("autre_especes", get_Autre_Nom_Arbre());
                MyData.put("autre_lien", get_Autre_Lien());

                MyData.put("nombre_arbre",get_Nb_Arbre());
                MyData.put("nombre_especes",get_Nb_Espece());



                ArrayList<String> protection = get_Protection();
                // Checked items become keys indexed from 0, such as protection[0] and
                // protection[1], which a PHP script receives as an array; with nothing checked, no
                // key of this group is sent.
                for(int i=0;i<protection.size();i++)
                {
                    MyData.put("protection["+i+"]", protection.get(i));
                }

                ArrayList<String> liens = get_Lien();
                for(int i=0;i<liens.size();i++)
                {
                    // Link labels follow the same indexing, so the order of the checks in get_Lien
                    // sets the order of the array.
                    MyData.put("lien["+i+"]", liens.get(i));
                }

                ArrayList<String> especes= get_Especes();
                for(int i=0;i<especes.size();i++)
                {
                    // Species follow too; autre, when present, is always the last index.
                    MyData.put("especes["+i+"]", especes.get(i));
                }

                // Shown once the map is complete, just before Volley encodes and sends it.
                runOnUiThread(() -> dialog.setMessage("Envoi du formulaire au serveur..."));
                return MyData;
            }
        };
        // Saved before queuing, so the identity fields persist whatever the outcome of the upload.
        saveData();
        MyRequestQueue.add(MyStringRequest);
    }
}
