/*
 * Activity for a tree-observation form that fills its contact fields from SharedPreferences and
 * its coordinates from intent extras, then submits everything to one web endpoint in two steps.
 * Pressing the validate button sends an empty POST as a connectivity check, and only a successful
 * reply calls Internet(), which stores the contact fields and queues the real POST. That request's
 * getParams gathers every field through the getter methods, along with the photo from
 * pathToPicture, which convert scales and encodes. The ProgressDialog field is shared across these
 * steps: the click handler creates it, and both requests' callbacks update or dismiss it, so
 * Internet() must run only after the click handler. Dialog_Popup shows the server reply and closes
 * the activity only when that reply starts with "!".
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
import android.widget.AdapterView;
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

public class AjoutArbre2 extends AppCompatActivity {

    /**
     * Name of the preferences file that both saveData and loadData use; the three TEXT_ constants
     * below are the keys stored in it.
     */
    public static final String SHARED_PREFS = "SHARED_PREFS";
    /**
     * Caches the photo as a data URL, so only the first getParams call in this activity decodes
     * and encodes the file and later calls reuse the result.
     */
    private String ImageB64 = "";
    /**
     * Created only in the validate button listener and then used by both requests' callbacks and
     * by getParams, so nothing may call Internet() before that listener has run.
     */
    ProgressDialog dialog;

    private EditText editTextNomPrenom;
    private EditText editTextPseudo;
    private EditText editTextAdresseMail;
    private EditText editTextAdresse;
    /**
     * Full photo path, built in onCreate by joining the "path" and "nom_image" extras with no
     * separator in between; it stays null when the intent has no extras.
     */
    private String pathToPicture;
    private EditText editTextLatitude;
    private EditText editTextLongitude;
    private Spinner spinnerEspace;
    private EditText editTextObservations;
    private CheckBox checkBoxEcureuil;
    private CheckBox checkBoxChauve;
    private CheckBox checkBoxCapricorne;
    private CheckBox checkBoxChouette;
    private CheckBox checkBoxPic;
    private CheckBox checkBoxAutreBio;
    private EditText editTextAutreBiodiv;
    private CheckBox checkBoxanciennte;
    private CheckBox checkBoxrarete;
    private CheckBox checkBoxmarquant;
    private CheckBox checkBoxvaleur;
    private CheckBox checkBoximposance;
    private CheckBox checkBoxautre_remarque;
    private CheckBox checkBoxhauteur;
    private EditText editTextautre_remarque;
    private EditText editTextNomBotanique;
    private Spinner spinnerVerif_Botaniste;
    private Spinner spinnerNomArbre;
    private EditText editTextAutreArbre;
    private Spinner spinnerNiveauRemarque;

    public static final String TEXT_NOM_PRENOM = "NOM_PRENOM";
    public static final String TEXT_PSEUDO = "PSEUDO";
    public static final String TEXT_ADRESSE_MAIL = "ADRESSE_MAIL";


    /**
     * Both the connectivity check and the real submission post to this single address.
     */
    private String url = "https://www.forms-host.example/arbres1/formulaires/formulaire_arbre.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajout_arbre2);


        // type EditText
        editTextNomPrenom=findViewById(R.id.editTextNomPrenom);
        editTextAdresseMail=findViewById(R.id.editTextAdresseMail);
        editTextPseudo=findViewById(R.id.editTextPseudo);
        editTextAdresse=findViewById(R.id.editTextAdresse);
        editTextObservations=findViewById(R.id.editTextObservation);
        editTextLatitude=findViewById(R.id.editTextLatitudeArb);
        editTextLongitude=findViewById(R.id.editTextLongitudeArb);
        editTextNomBotanique=findViewById(R.id.editTextNomBotanique);
        editTextAutreArbre=findViewById(R.id.editTextAutreArbreArb);

        editTextAutreBiodiv=findViewById(R.id.editTextAutreBiodiv);

        // type CheckBox
        checkBoxEcureuil=findViewById(R.id.checkBoxEcureuil);
        checkBoxChauve=findViewById(R.id.checkBoxChauve);
        checkBoxCapricorne=findViewById(R.id.checkBoxCapricorne);
        checkBoxChouette=findViewById(R.id.checkBoxChouette);
        checkBoxPic=findViewById(R.id.checkBoxPic);
        checkBoxAutreBio=findViewById(R.id.checkBoxAutreBio);

        // The free-text zone for other wildlife is shown only while its box is checked, but
        // getParams still sends autre_biodiversite when it is hidden.
        checkBoxAutreBio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                findViewById(R.id.zone_autre_bio).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.zone_autre_bio).setVisibility(View.GONE);
            }
        });

        checkBoxhauteur=findViewById(R.id.hauteur);
        checkBoxanciennte=findViewById(R.id.anciennete);
        checkBoxrarete=findViewById(R.id.rarete);
        checkBoxmarquant=findViewById(R.id.marquant);
        checkBoxvaleur=findViewById(R.id.valeur);
        checkBoximposance=findViewById(R.id.imposance);
        checkBoxautre_remarque=findViewById(R.id.autre_remarquabilite);
        editTextautre_remarque=findViewById(R.id.autre_remarque);

        // type Spinner
        spinnerEspace=findViewById(R.id.spinnerEspace);
        spinnerNomArbre=findViewById(R.id.spinnerNomArbre);
        spinnerNiveauRemarque=findViewById(R.id.spinner_remarquabilite);
        spinnerVerif_Botaniste=findViewById(R.id.spinnerverif_botaniste);


        // Same show/hide rule for the free-text remarkability zone, whose text is sent as
        // autre_remarquabilite in every case.
        checkBoxautre_remarque.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                findViewById(R.id.zone_autre_remarquabilite).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.zone_autre_remarquabilite).setVisibility(View.GONE);
            }
        });


        spinnerNomArbre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The match is on the item label, so the spinner entries must keep the exact text
                // "autre" or the extra name field will never appear.
                if(spinnerNomArbre.getSelectedItem().toString().equals("autre")){
                    findViewById(R.id.layoutNomArbreArb).setVisibility(View.VISIBLE);
                }
                else{
                    findViewById(R.id.layoutNomArbreArb).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Expected extras: "path", "nom_image", "latitude_arbre" and "longitude_arbre";
        // Bundle.getDouble gives 0.0 for a missing coordinate.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            pathToPicture= bundle.getString("path")+bundle.getString("nom_image");
            Double latitude_arbre = bundle.getDouble("latitude_arbre");
            Double longitude_arbre = bundle.getDouble("longitude_arbre");
            // String.format follows the default locale, so a locale with a decimal comma turns
            // 47.4784 into "47,4784000"; the replace makes it "47.4784000" so the field always
            // holds a dot.
            String latitude= String.format("%.7f",latitude_arbre).replace(",",".");
            String longitude= String.format("%.7f",longitude_arbre).replace(",",".");
            editTextLatitude.setText(latitude);
            editTextLongitude.setText(longitude);

        }

        // On conf le bouton valider
        Button buttonValider=findViewById(R.id.buttonValiderArb);
        buttonValider.setOnClickListener(v -> {


            // Indeterminate dialog; getParams in Internet() replaces its message later while the
            // form is being prepared and sent.
            dialog = ProgressDialog.show(this, "", "Vérification de la connexion au serveur en cours", true);
            // Each click builds its own queue, and each callback stops that queue once the single
            // request has finished.
            RequestQueue MyRequestQueue= Volley.newRequestQueue(this);

            // This POST has no parameters and only checks reachability: any reply that reaches
            // onResponse, whatever its content, moves on to the real submission.
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Internet();
                    MyRequestQueue.stop();
                }}, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed here because Internet() never runs on this path and
                    // would otherwise never close it.
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "La connexion est indisponible pour le moment\nVeuillez réessayez plus tard", Toast.LENGTH_SHORT).show();
                    MyRequestQueue.stop();
                }
            });
            MyRequestQueue.add(MyStringRequest);
        });

        // Runs after the views are bound and overwrites the three contact fields with stored
        // values, or with empty text when nothing has been saved.
        loadData();
    }

    /**
     * Writes the three contact fields with apply(), which saves in the background; Internet()
     * calls it before queuing, so the details are kept even if the upload then fails.
     */
    public void saveData(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(TEXT_NOM_PRENOM, editTextNomPrenom.getText().toString());
        editor.putString(TEXT_ADRESSE_MAIL, editTextAdresseMail.getText().toString());
        editor.putString(TEXT_PSEUDO, editTextPseudo.getText().toString());
        editor.apply();

    }
    /**
     * Reverse of saveData, with the same file and keys and "" as the default.
     */
    public void loadData(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        String textNomPrenom = sharedPreferences.getString(TEXT_NOM_PRENOM, "");
        String textAdresseMail = sharedPreferences.getString(TEXT_ADRESSE_MAIL, "");
        String textPseudo = sharedPreferences.getString(TEXT_PSEUDO, "");

        editTextNomPrenom.setText(textNomPrenom);
        editTextAdresseMail.setText(textAdresseMail);
        editTextPseudo.setText(textPseudo);

    }


    //********************************
    //Récupere première rubrique

    private String get_TextNomPrenom(){
        return editTextNomPrenom.getText().toString();
    }

    private String get_TextPseudo(){
        return editTextPseudo.getText().toString();
    }

    private String get_TextMail(){
        return editTextAdresseMail.getText().toString();
    }

    private String get_TextAdresse(){
        return editTextAdresse.getText().toString();
    }


    //********************************
    //Récupere deuxième rubrique

    private String get_Longitude(){
        return editTextLongitude.getText().toString();
    }

    private String get_Latitude(){
        return editTextLatitude.getText().toString();
    }

    private String get_TextEmplacement(){
        return spinnerEspace.getSelectedItem().toString();
    }

    //********************************
    //Récupere troisième rubrique

    private String get_TextObservations() {
        return editTextObservations.getText().toString();
    }



//********************************
//Récupere quatrième rubrique

    private ArrayList<String> get_Biodiversite() {

        // The order of these checks fixes each label's index in the biodiversite[i] keys; for
        // example, checking only the owl and the woodpecker gives biodiversite[0] = "Une chouette
        // hulotte" and biodiversite[1] = "Un pic vert".
        ArrayList<String> tem= new ArrayList<String>() ;
        if(checkBoxEcureuil.isChecked()){
            tem.add("Un écureuil roux");
        }
        if(checkBoxChauve.isChecked()){
            tem.add("Une chauve-souris");
        }
        if(checkBoxCapricorne.isChecked()){
            tem.add("Un capricorne");
        }
        if(checkBoxChouette.isChecked()){
            tem.add("Une chouette hulotte");
        }
        if(checkBoxPic.isChecked()){
            tem.add("Un pic vert");
        }
        if(checkBoxAutreBio.isChecked()){
            tem.add("autre");
        }

        // An empty list means no biodiversite keys are sent at all.
        return tem;
    }

    private String get_AutreBiodiversite() {

        return editTextAutreBiodiv.getText().toString();
    }



    //********************************
//Récupere cinquième rubrique

    private ArrayList<String> get_Remarquabilite(){

        // The indices follow the order of the checks, as for wildlife; checking only age and
        // "autre" gives remarquabilite[0] = "Son ancienneté" and remarquabilite[1] = "autre".
        ArrayList<String> tem_remarquabilite= new ArrayList<String>() ;

        if(checkBoxhauteur.isChecked()){
            tem_remarquabilite.add("Sa hauteur");
        }
        if(checkBoxanciennte.isChecked()){
            tem_remarquabilite.add("Son ancienneté");
        }
        if(checkBoxrarete.isChecked()){
            tem_remarquabilite.add("Sa rareté à Angers");
        }
        if(checkBoxmarquant.isChecked()){
            tem_remarquabilite.add("Marquant dans le paysage");
        }
        if(checkBoxvaleur.isChecked()){
            tem_remarquabilite.add("La mise en valeur mutuelle bati-végétal");
        }
        if(checkBoximposance.isChecked()){
            tem_remarquabilite.add("Son imposance");
        }
        if(checkBoxautre_remarque.isChecked()){
            tem_remarquabilite.add("autre");
        }

        return tem_remarquabilite;
    }

    private String get_Autre_Remarquabilite(){
        return editTextautre_remarque.getText().toString();
    }



    //********************************
//Récupere sixième rubrique
    private String get_Nom_Botanique(){

        return editTextNomBotanique.getText().toString();
    }

    private String get_Verification_Botaniste(){

        return spinnerVerif_Botaniste.getSelectedItem().toString();
    }


    //********************************
    //Récupere septième rubrique
    private String get_Nom_Arbre(){

        return spinnerNomArbre.getSelectedItem().toString();
    }

    private String get_Autre_Nom_Arbre(){

        return editTextAutreArbre.getText().toString();
    }

    private String get_NiveauRemarque(){

        return spinnerNiveauRemarque.getSelectedItem().toString();

    }

    /**
     * Scales the bitmap so its longer side is 1024 px, then returns it as JPEG bytes in Base64.
     */
    public static String convert(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 0;
        int newHeight = 0;


        // Keeps the aspect ratio while the longer side becomes 1024, using integer division:
        // 4000x3000 gives 1024x(3000*1024/4000) = 1024x768, 3000x4000 gives 768x1024, and smaller
        // pictures are scaled up in the same way.
        if (width > height) { newWidth=1024;  newHeight = height * 1024/width; }
        else if (width < height) { newHeight = 1024;  newWidth = width * 1024/height; }
        else if (width == height) {  newHeight = 1024;newWidth = 1024;}


        System.out.println("TAILLE :" + newWidth +" : " +newHeight);

        // With filter set to true the scaling is smoothed instead of using nearest-pixel sampling.
        Bitmap resizedBitmap=Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,true);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG, as the data URL that carries it declares, at the best quality.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        // Base64.DEFAULT inserts line breaks into the output, and those breaks become part of the
        // uploadedFile value.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

    }

    private void Dialog_Popup(String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        boolean if_succes;
        // Success is judged only by a leading "!" in the server text; any other reply is shown as
        // a form error and the activity stays open so the user can correct it.
        if_succes=message.startsWith("!");
        if(!if_succes)
        {
            alert.setTitle("Reponse du serveur : Erreur dans le formulaire");
        }
        else
        {
            alert.setTitle("Reponse du serveur : Ajout de l'enregistrement");

        }
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The activity closes only after the user confirms a successful reply.
                if(if_succes)
                {
                    finish();
                }
            }
        });
        alert.show();
    }

    /**
     * Sends the full form. It must run after the click handler has created dialog, and it stores
     * the contact fields before queuing.
     */
    final void Internet()
    {
        // A separate queue for the submission; its callbacks stop it once the single request has
        // finished.
        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // The raw reply text goes straight to the popup, which decides from its
                        // first character whether this was success or error.
                        dialog.dismiss();
                        Dialog_Popup(response);
                        MyRequestQueue.stop();


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On failure the form stays filled in, so the user can press validate
                        // again, which starts over with the connectivity check.
                        Toast.makeText(getApplicationContext(), "Échec de l'envoi du formulaire au serveur suite à une déconnexion.\nVeuillez réessayer\nSi le problème persite essayer depuis une connexion internet plus stable", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        MyRequestQueue.stop();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams on its network thread while it builds the request body,
                // so the dialog is only changed through runOnUiThread.
                runOnUiThread(() -> dialog.setMessage("Préparation du formulaire en cours..."));
                Map<String, String> MyData = new HashMap<String, String >();

//récupère rubique1
                MyData.put("nomprenom",get_TextNomPrenom());
                MyData.put("pseudonyme",get_TextPseudo());
                MyData.put("email",get_TextMail());
                MyData.put("addresse",get_TextAdresse());


                // On the first call the photo file is decoded and scaled, then given a JPEG
                // data-URL prefix; later calls find ImageB64 already filled and reuse it.
                if(ImageB64 == "")ImageB64="data:image/jpeg;base64,"+convert(BitmapFactory.decodeFile(pathToPicture));
                MyData.put("uploadedFile",ImageB64);

//récupère rubique2
                MyData.put("longitude",get_Longitude());
                MyData.put("latitude",get_Latitude());
                MyData.put("espace",get_TextEmplacement());
//récupère rubique3

                MyData.put("observation",get_TextObservations());
//récupère rubique4

                ArrayList<String> biodiversite = get_Biodiversite();
                // Bracketed keys with indices let the server read the checked boxes as a list, and
                // "autre" appears in it whenever the free-text box is checked.
                for(int i = 0; i< biodiversite.size();i++){
                    MyData.put("biodiversite["+i+"]",biodiversite.get(i));
                }

                MyData.put("autre_biodiversite",get_AutreBiodiversite());

//récupère rubique5
                ArrayList<String> remarquabilite = get_Remarquabilite();
                // Same indexed key scheme for remarkability, filled from get_Remarquabilite in its
                // fixed order.
                for(int i = 0; i< remarquabilite.size();i++){
                    MyData.put("remarquabilite["+i+"]",remarquabilite.get(i));
                }

                MyData.put("autre_remarquabilite",get_Autre_Remarquabilite());

//récupère rubique6

                MyData.put("nom_botanique",get_Nom_Botanique());
                // Sends the selected item's label text as it is shown, not its position in the
                // spinner.
                MyData.put("nom_botanique_verifie",get_Verification_Botaniste());
//récupère rubique7
                MyData.put("nom_arbre",get_Nom_Arbre());
                // Every key string here must match the name the server reads, exactly as written.
                MyData.put("autre_nom_abre",get_Autre_Nom_Arbre());
                MyData.put("remarquabilite_globale",get_NiveauRemarque());
                // This is set just before the parameters are returned, so it stays shown until the
                // reply arrives.
                runOnUiThread(() -> dialog.setMessage("Envoi du formulaire au serveur..."));
                return MyData;
            }
        };
        // The contact details are stored before the request is queued, so they are filled in next
        // time even if the upload fails.
        saveData();
        MyRequestQueue.add(MyStringRequest);
    }

}
