/*
 * Maps a Dvir's signature media and form links between the model and JSON for
 * MappedTypeAdapterFactory, handling the three keys registered in the constructor. When reading, a
 * signature, whether a bare media id or an object with "id", becomes a Media created by
 * MediaFileManager in the DVIR signature directory. Its file name is the DvirManager name plus
 * ".png". Form server ids are resolved through DvirFormProvider. When writing, it emits the
 * positive form server ids and a signature object but never "signatureMediaId".
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.util.DvirManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirConverter extends MappedTypeAdapterFactory<Dvir> {
    private final AlternateMediaAdapter mediaRepository;
    private final DvirManager fileNamer;
    private final MediaFileManager mediaStorage;
    private DvirFormProvider formProvider;

    public DvirConverter(DvirManager fileNamer, DvirFormProvider formProvider, AlternateMediaAdapter mediaRepository,
                         MediaFileManager mediaStorage) {

        super(Dvir.class);
        this.formProvider = formProvider;
        this.fileNamer = fileNamer;
        this.mediaRepository = mediaRepository;
        this.mediaStorage = mediaStorage;

        addFieldNames("dvirFormIds", "signatureMediaId", "signature");
    }

    @Override
    protected Dvir applyValues(Dvir dvir, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "signature":
                case "signatureMediaId":
                    // the signature as written ({"id", "name", "filename"}) or its media id alone
                    JsonElement value = entry.getValue();
                    // Both shapes give the same id, e.g. {"id": 17, ...} and 17 both yield 17; if
                    // both keys are present, whichever the map iterates last sets the signature.
                    long mediaId = (value.isJsonObject() ? value.getAsJsonObject().get("id") : value).getAsLong();
                    String signatureFileName = fileNamer.buildDvirFileName(dvir) + ".png";
                    Media dvirSignature = mediaStorage.createDvirSignatureMedia(mediaRepository, mediaId,
                            signatureFileName);
                    dvir.setSignature(dvirSignature);
                    break;
                case "dvirFormIds":
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (JsonElement el : array) {
                        long formId = el.getAsLong();
                        // An id with no matching form from the provider is skipped without error,
                        // so the Dvir keeps only the forms that resolve.
                        DvirForm form = (DvirForm) formProvider.getByServerId(formId);
                        if (form != null) {
                            dvir.addDvirForm(form);
                        }
                    }
                    break;
            }
        }

        return dvir;
    }

    @Override
    protected Map<String, JsonElement> extractValues(Dvir dvir, List<String> fieldNames) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fieldNames) {
            switch (fieldName) {
                case "dvirFormIds":
                    JsonArray array = new JsonArray();
                    for (DvirForm form : dvir.getDvirForms()) {
                        if (form.getServerId() > 0) {
                            array.add(form.getServerId());
                        }
                    }
                    values.put(fieldName, array);
                    break;
                case "signature":
                    Media signatureMedia = dvir.getSignature();
                    if (signatureMedia != null) {
                        JsonObject jMedia = new JsonObject();
                        // Both "name" and "filename" carry the file name; on read, applyValues
                        // only looks at "id".
                        jMedia.addProperty("id", signatureMedia.getServerId());
                        jMedia.addProperty("name", signatureMedia.getFileName());
                        jMedia.addProperty("filename", signatureMedia.getFileName());
                        values.put(fieldName, jMedia);
                    }
                    break;
            }
        }
        return values;
    }
}
