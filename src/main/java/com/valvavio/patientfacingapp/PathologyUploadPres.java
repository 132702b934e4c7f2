/*
 * Lets the patient pick an image, shows a scaled copy and uploads that copy at once. The URL from
 * the upload reply goes into uploadImageResponse, which the Order button checks before passing it
 * to the shared order call. Each new pick clears the stored URL before uploading, so Order sends
 * only a file whose upload succeeded. One ProgressDialog, created in onCreate, is reused for every
 * upload.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Orders lab tests from a prescription: the patient picks an image of it, which is previewed and
 * uploaded at once (as RecordCreateActivity uploads a record image), and Order places a
 * prescription order with the uploaded file. A placed order opens My Orders.
 */
public class PathologyUploadPres extends AppCompatActivity {
    private ImageView presPreview;
    private Button pickPres, orderPres;
    private AppConfigClass appConfigClass;
    private ProgressDialog loadingDialog;
    /**
     * URL of the uploaded prescription, "" until an upload succeeds.
     */
    private String uploadImageResponse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathology_upload_pres);

        getSupportActionBar().setTitle(getResources().getString(R.string.upload_prescription));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        presPreview = findViewById(R.id.uploadPresPreview);
        pickPres = findViewById(R.id.uploadPresPick);
        orderPres = findViewById(R.id.uploadPresOrder);
        appConfigClass = new AppConfigClass();
        loadingDialog = new ProgressDialog(this);

        pickPres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 2);
            }
        });

        orderPres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is "" until an upload succeeds, and again while a new upload runs, so
                // tapping Order then only shows a toast.
                if (uploadImageResponse.equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_attached_file), Toast.LENGTH_SHORT).show();
                } else {
                    placeOrder();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2 is the image picked with ACTION_GET_CONTENT, as a content URI in data.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            try {
                // A decode failure lands in the catch below and shows the upload-failed toast;
                // uploadImage is not reached, so the stored URL keeps its earlier value.
                Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                // Scaled to 420 px wide, keeping the aspect ratio.
                int newWidth = 420;
                // Example: a 1260 x 1680 photo gives a factor of 1/3 and a 420 x 560 copy.
                // Narrower photos are scaled up the same way.
                double factor = (double) newWidth / photo.getWidth();
                Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, newWidth, (int) (photo.getHeight() * factor), true);
                presPreview.setImageBitmap(scaledPhoto);
                presPreview.setVisibility(View.VISIBLE);
                // Called after the preview is set, because the upload reads its bytes from the
                // preview's bitmap.
                uploadImage();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_upload_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the previewed image to uploadRecordImage (file part "file", text part "path"); the
     * reply's response.url is the file the order will carry.
     */
    private void uploadImage() {
        loadingDialog.setMessage(getResources().getString(R.string.common_uploading_image));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Cleared before sending, so a failed or empty reply leaves no earlier URL for Order to
        // use.
        uploadImageResponse = "";
        AppImageUploader multipartRequest = new AppImageUploader(Request.Method.POST, appConfigClass.uploadRecordImage, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                loadingDialog.dismiss();
                try {
                    // The raw reply bytes are decoded with the platform's default charset and must
                    // hold response.url; a missing key goes to the catch and shows the failure
                    // toast.
                    JSONObject result = new JSONObject(new String(response.data));
                    Log.d("Prescription Upload", result.toString());
                    String url = result.getJSONObject("response").getString("url");
                    // An empty url counts as no upload: the stored URL stays "" and no toast is
                    // shown.
                    if (url != null && !url.equals("")) {
                        uploadImageResponse = url;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_upload_sucessfully), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_upload_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Upload Error", error.toString());
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_upload_failed), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("path", "pathology/");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The cast holds because setImageBitmap gave the preview a BitmapDrawable. The
                // bytes are the scaled 420-pixel-wide copy, not the original, re-encoded as
                // lossless PNG, for which the quality argument has no effect.
                Bitmap bitmap = ((BitmapDrawable) presPreview.getDrawable()).getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                params.put("file", new DataPart("Prescription.png", byteArrayOutputStream.toByteArray()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Carries the same App-Origin and bearer token as the JSON requests in
                // PathologyOrderViewActivity.
                Map<String, String> headers = new HashMap<>();
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        // Volley delivers the listener callbacks on the main thread, so they can touch the views
        // and the dialog directly.
        Volley.newRequestQueue(this).add(multipartRequest);
    }

    /**
     * Places a prescription order {"file_url"} with the uploaded image.
     */
    private void placeOrder() {
        JSONObject orderParam = new JSONObject();
        try {
            // Given the Order button's check, this is the non-empty URL from the last successful
            // upload.
            orderParam.put("file_url", uploadImageResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placing the order, its request and what follows are left to
        // PathologyLabTestListActivity.placeOrder, with this activity passed as the context.
        PathologyLabTestListActivity.placeOrder(this, orderParam);
    }
}
