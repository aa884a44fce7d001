/*
 * Takes a snapshot of the favourite keys and the user-added ("perso") stations from the local
 * database. It then downloads the station list from the server on a background thread. When the
 * response parses into at least one station, it rebuilds the stored records from the downloaded
 * stations plus the saved perso stations and marks the saved favourites again. The worker reads
 * sAllFavoris and ElementsPersos, which saveData fills, so saveData must run first, on an instance
 * built with the Context constructor.
 */
package services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import bdd.BDD_Elements;

import classes.Element_Radios;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mlu.smarteez.myradio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Service, but onBind returns null, and all work is driven by direct calls on an instance
 * rather than by the service lifecycle.
 */
public class myStationsRadios extends Service {

    // *******************************************************************************************
    // ************************** DECLARATION DES VARIABLES **************************************
    // *******************************************************************************************
    private Context mContext;                           // Pour récupérer le context de la classe

    private String TAG = "myRadio";
    private BDD_Elements Bdd_Radios;
    /**
     * Raw body of the last successful response; only an HTTP 200 replaces it, so any other outcome
     * leaves the earlier value in place.
     */
    private String sResultJson = "clear";
    /**
     * Set to false by the worker thread on any status other than 200 or 204, on any caught
     * exception, or on an empty body; while false, parsing and saving are skipped.
     */
    private boolean noErreur = true;
    /**
     * Keys of the favourite stations captured by saveData, applied again once the table has been
     * rebuilt.
     */
    private String[] sAllFavoris;
    private List<Element_Radios> ListRadios;
    /**
     * User-added stations read by saveData and inserted again after the server stations, so they
     * survive the wipe of the records.
     */
    private List<Element_Radios> ElementsPersos;
    /**
     * True when the server answered 204; the worker then skips parsing and the stored stations
     * stay as they were.
     */
    private boolean noContent;

    private SharedPreferences preferences;

    // *****************************************************************************************
    // ********************************** CONSTRUCTEUR *****************************************
    // *****************************************************************************************
    public myStationsRadios() {}

    /**
     * Builds the database helper on the given context; the no-argument constructor leaves mContext
     * and Bdd_Radios null.
     */
    public myStationsRadios(Context ct) {

        mContext = ct; // Récupérer le context de la class
        Bdd_Radios = new BDD_Elements(mContext);

    }

    // *******************************************************************************************
    // ******************** GESTION DES DONNEES ENREGISTREES LOCALEMENT *************************
    // *******************************************************************************************

    public void saveData() {
        // Ouvrir la BDD en lecture pour récupérer tous les enregistrements
        Bdd_Radios.openReadableDatabase();
        // The first column of each row is taken as the favourite key; the array is sized from the
        // row count, so i stays within bounds.
        Cursor c = Bdd_Radios.getAllFavoris();
        sAllFavoris = new String[c.getCount()];
        // Rewinds to before the first row so the first moveToNext lands on row 0.
        c.moveToPosition(-1);
        int i=0;
        while (c.moveToNext()) {
            sAllFavoris[i] = c.getString(0);
            i++;
        }
        c.close();

        ////////////////////////// récupérer les radios persos /////////////////////////////
        Cursor c1 = Bdd_Radios.getAllRadiosPerso();
        c1.moveToPosition(-1);
        ElementsPersos = new ArrayList<Element_Radios>();
        ElementsPersos.clear();
        while (c1.moveToNext()) {
            // The six columns are passed by position, so their order in getAllRadiosPerso must
            // match the Element_Radios constructor.
            ElementsPersos.add(new Element_Radios(
                    c1.getString(0),
                    c1.getString(1),
                    c1.getString(2),
                    c1.getString(3),
                    c1.getString(4),
                    c1.getString(5)
            ));
        }
        c1.close(); // Fermeture du curseur

        // fermer la BDD
        Bdd_Radios.close();

        // getRadios starts a thread and returns at once, so the database is rewritten after
        // saveData has already returned.
        getRadios();
    }

    // Récupérer les nouvelles radios
    public void getRadios(){

        Log.d(TAG, "myStationsRadios - getRadios()");

        // Reset before the thread starts, so a failure from an earlier run does not block this
        // one.
        noErreur = true;
        noContent = false;

        // Android forbids network access on the main thread, so the request and the database
        // writes run here.
        Thread t  = new Thread() { //You must use a thread !!!
            @Override
            public void run() {
                HttpURLConnection urlConnection=null;
                try {
                    String environnement = mContext.getResources().getString(R.string.environnement);
                    // environnement contient l'URL du serveur
                    URL url = new URL(environnement+"json/");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Lire les radios sur le serveur
                    urlConnection.setRequestMethod("GET");
                    // Ajout d'un timeout en cas de non reponse du serveur
                    urlConnection.setConnectTimeout(16000);
                    // timout lecture
                    urlConnection.setReadTimeout(10000);
                    // getResponseCode opens the connection; a connect wait over 16 s or a read
                    // wait over 10 s throws a SocketTimeoutException, an IOException, which sets
                    // noErreur to false below.
                    int iHttpStatus = urlConnection.getResponseCode();

                    Log.d(TAG, "myStationsRadios - getRadios - iHttpStatus : "+iHttpStatus);
                    if(iHttpStatus != HttpURLConnection.HTTP_OK){
                        // A 204 is not an error: noErreur stays true, but noContent stops the
                        // parse.
                        if(iHttpStatus == HttpURLConnection.HTTP_NO_CONTENT){
                            Log.e(TAG, "myStationsRadios - getRadios - iHttpStatus : "+iHttpStatus);
                            noContent = true;
                        }else{
                            Log.e(TAG, "myStationsRadios - getRadios - iHttpStatus : "+iHttpStatus);
                           noErreur = false;
                        }

                    } else  {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader buff = new BufferedReader(in);
                        try {
                            String line;
                            StringBuilder text = new StringBuilder();
                            // readLine drops line breaks, so the body is joined into one string;
                            // JSON stays valid because line breaks are only whitespace between its
                            // tokens.
                            while ((line = buff.readLine()) != null) {
                                text.append(line);
                            }

                            sResultJson = text.toString();
                            noContent = false;
                        } finally {
                            buff.close();
                            in.close();
                        }
                    }

                } catch (IOException e) {
                    Log.e(TAG, "myStationsRadios - getRadios - IOException : "+e);
                    e.printStackTrace();
                    noErreur = false;
                } catch (NullPointerException e) {
                    Log.e(TAG, "myStationsRadios - getRadios - NullPointerException : "+e);
                    e.printStackTrace();
                    noErreur = false;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "myStationsRadios - getRadios - IllegalStateException : "+e);
                    e.printStackTrace();
                    noErreur = false;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "myStationsRadios - getRadios - OutOfMemoryError : "+e);
                    e.printStackTrace();
                    noErreur = false;
                } finally {
                    // Runs on every path to release the connection; a failure here is only logged.
                    if (urlConnection!=null){
                        try {
                            urlConnection.disconnect();
                        }catch (Exception e){
                            Log.e(TAG, "myStationsRadios - getRadios - Exception disconnect : "+e);
                        }
                    }
                }

                // An empty 200 body counts as an error, so nothing is parsed or saved.
                if(sResultJson.equals("")){
                    noErreur = false;
                }

                // si pas d'erreur et contenu reçu enregistrer la liste des radios
                if(noErreur == true && noContent == false) {
                    ListRadios = new ArrayList<Element_Radios>();
                    ListRadios.clear();
                    try {
                        // Expects an object whose "donnees" key holds an array of stations; a
                        // missing key or malformed text throws a JSONException, caught at the end,
                        // and the database is left untouched.
                        JSONObject jsonStations = new JSONObject(sResultJson);

                        JSONArray jStations = jsonStations.getJSONArray("donnees"); // JSONArray de tous les elements
                        // Each field is read on its own, so a missing key sets that field to
                        // "none" instead of dropping the station; names are upper-cased, so "fip"
                        // becomes "FIP".
                        for(int i=0; i<jStations.length(); i++){ // Pour chaquees élément de la liste
                            Element_Radios element = new Element_Radios();

                            // Récuperer l'id de la radio
                            try{ element.setClef(jStations.getJSONObject(i).getString("id")); }
                            catch (JSONException jex1) {element.setClef("none");}

                            // Récupérer le nom de la radio
                            try{ element.setNom(jStations.getJSONObject(i).getString("nom").toUpperCase()); }
                            catch (JSONException jex1) {element.setNom("none");}

                            // Récupérer l'URL de la radio
                            try{ element.setURL(jStations.getJSONObject(i).getString("url")); }
                            catch (JSONException jex1) {element.setURL("none");}

                            // Récupérer le lien vers le logo de la radio
                            try{ element.setImage(jStations.getJSONObject(i).getString("icone")); }
                            catch (JSONException jex1) {element.setImage("none");}

                            // Récupérer le pays de la radio
                            try{ element.setPays(jStations.getJSONObject(i).getString("pays")); }
                            catch (JSONException jex1) {element.setPays("none");}

                            // Remplacer la valeur "null" par du vide
                            if(element.getPays().equals("null"))
                                element.setPays("");
                            // org.json returns a JSON null as the text "null"; only the country
                            // and the image are turned into an empty string, while the id, name
                            // and URL keep "null".
                            if(element.getImage().equals("null"))
                                element.setImage("");

                            // Radio non favorite par défaut
                            element.setFavoris("Non");

                            // Ajouter la radio à la liste des radios enregistrées sur le téléphone
                            ListRadios.add(element);
                        }

                        // si liste est vide alors sortir
                        if(ListRadios.size() <= 0)
                            return;

                        // Ouvrir la BDD en écriture
                        Bdd_Radios.openWritableDatabase();
                        // effacer tous les radios enregistrées précedement
                        Bdd_Radios.removeEnregistrements();
                        // Enregistrer les radios recues du serveur
                        Bdd_Radios.insertEnregistrement(ListRadios);
                        // Enregistrer les radios perso existantes
                        Bdd_Radios.insertEnregistrement(ElementsPersos);

                        // set favoris a oui
                        for(int i=0; i<sAllFavoris.length; i++)
                            Bdd_Radios.setFavoris(sAllFavoris[i], "Oui");

                        // fermer la BDD
                        Bdd_Radios.close();

                    } catch (JSONException e) {
                        // A parse failure is only printed; noErreur is not changed.
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }

    // Recuperer les préférences
    public String getPreferences(String key, String valueDefault){
        // Reads the private "AppPreferences" file and returns valueDefault when the key is absent.
        preferences = mContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        return preferences.getString(key, valueDefault);
    }

    // *******************************************************************************************
    // *************************** METHODES OBLIGATOIRE AVEC LES SERVICES ************************
    // *******************************************************************************************

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

}
