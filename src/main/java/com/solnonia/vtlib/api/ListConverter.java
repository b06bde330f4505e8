/*
 * Decodes JSON array response bodies into lists of one model class and encodes lists back into
 * JSON request bodies. parse and parseAndClose both end in parseList, which closes the response
 * when it finishes, so each response can be read only once. A subclass can override parseList to
 * change decoding for every read path.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.model.IModel;
import com.solnonia.vtlib.exception.ParsingException;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.Response;

public class ListConverter<T extends IModel> implements BodyConverter {

    private final Class<?> type;
    private final Gson gson;

    public ListConverter(Class<? extends T> type, Gson gson) {
        this.type = type;
        this.gson = gson;
    }

    public Gson getGson() {
        return this.gson;
    }

    @Override
    public List<T> parse(Response response) {
        return parseList(response);
    }

    @Override
    public List<T> parseAndClose(Response response) {
        return parseListAndClose(response);
    }

    public List<T> parseList(Response response) {
        try {
            // Gson needs the full generic type; ListTypeToken describes List<type>, so each array
            // element is built as the configured class.
            return gson.fromJson(response.body().charStream(), new ListTypeToken<>(type));
        } catch (com.google.gson.JsonParseException e) {
            throw new ParsingException("Error parsing JSON.", e);
        } finally {
            response.close();
        }
    }

    public List<T> parseListAndClose(Response response) {
        try {
            return parseList(response);
        } finally {
            response.close();
        }
    }

    @Override
    public RequestBody serialize(Object model) {
        // The interface is implemented raw, so this bridge casts the argument to List; any other
        // type fails with ClassCastException.
        return serialize((List) model);
    }

    public RequestBody serialize(List<T> model) {
        String json = gson.toJson(model, new ListTypeToken<>(type));
        return RequestBody.create(OkHttpHelper.Companion.getJsonMediaType(), json);
    }

    /**
     * A ParameterizedType for List<X> with no owner type, built at runtime because the element
     * class is only known as a Class value.
     */
    private static class ListTypeToken<X> implements ParameterizedType {
        private Class<?> wrapped;

        private ListTypeToken(Class<X> wrapped) {
            this.wrapped = wrapped;
        }

        public Type[] getActualTypeArguments() {
            return new Type[]{wrapped};
        }

        public Type getOwnerType() {
            return null;
        }

        public Type getRawType() {
            return List.class;
        }
    }
}
