/*
 * A spinner that starts with no item selected and shows its prompt text in the closed field until
 * an item is picked. setAdapter wraps the given adapter in a dynamic proxy whose handler answers
 * getView for a negative position with an inflated prompt view and forwards every other call. It
 * then sets the spinner's selected and next-selected positions to INVALID_POSITION through
 * reflection on AdapterView. The setSelection overrides report a selection to the listener when
 * the requested position is already the current one.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends AppCompatSpinner {

  public NoDefaultSpinner(Context context) {
    super(context);
  }

  public NoDefaultSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setAdapter(SpinnerAdapter orig) {
    SpinnerAdapter adapter = wrapAdapter(orig);

    super.setAdapter(adapter);

    // Both hidden AdapterView setters are reached by reflection; if either is missing or fails,
    // setAdapter throws a RuntimeException after the wrapped adapter has already been set.
    try {
      Method mClearRecycledState = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
      mClearRecycledState.setAccessible(true);
      mClearRecycledState.invoke(this, INVALID_POSITION);

      mClearRecycledState = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
      mClearRecycledState.setAccessible(true);
      mClearRecycledState.invoke(this, INVALID_POSITION);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The adapter must be non-null, because its class loader is read before the proxy is built; the
   * proxy implements only SpinnerAdapter.
   */
  protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
    AdapterProxyHandler handler = new AdapterProxyHandler(adapter);
    ClassLoader loader = adapter.getClass().getClassLoader();
    SpinnerAdapter proxy = (SpinnerAdapter) Proxy.newProxyInstance(loader, new Class[]{SpinnerAdapter.class}, handler);
    return proxy;
  }

  @Override
  public void setSelection(int position) {
    // This runs before super, so the listener fires only when the requested position is already
    // selected, and it sees the current view and id.
    notifySelection(position);
    super.setSelection(position);
  }

  @Override
  public void setSelection(int position, boolean animate) {
    // With animate false, no extra notification is sent.
    if (animate) {
      notifySelection(position);
    }
    super.setSelection(position, animate);
  }

  private void notifySelection(int position) {
    if ((getOnItemSelectedListener() != null) && (position == getSelectedItemPosition())) {
      getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
  }

  private class AdapterProxyHandler implements InvocationHandler {
    private SpinnerAdapter adapter;
    private Method getViewMethod;

    private AdapterProxyHandler(SpinnerAdapter adapter) {
      this.adapter = adapter;
      try {
        getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        // Only getView with a negative position is sent to the prompt. For example, getView(-1,
        // ...) returns the prompt TextView, while getView(2, ...) and every other method reach the
        // wrapped adapter.
        return (method.equals(getViewMethod) && ((Integer)(args[0])).intValue() < 0) ? getViewOrPrompt(((Integer)(args[0])).intValue(), (View) args[1], (ViewGroup) args[2]) : method.invoke(adapter, args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflection wrapper so that callers see the adapter's own exception.
        throw e.getTargetException();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    protected View getViewOrPrompt(int position, View convertView, ViewGroup parent) {
      View view;
      if (position < 0) {
        // A new simple_spinner_item view is inflated on every call, ignoring convertView, and its
        // text is the spinner's current prompt.
        TextView text = (TextView) ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(android.R.layout.simple_spinner_item, parent, false);
        text.setText(getPrompt());
        view = text;
      }
      else
      {
        view = adapter.getView(position, convertView, parent);
      }
      return view;
    }
  }
}
