/*
 * Holds one shared in-memory index of a single Dvir's forms, areas and points, keyed by id and
 * built by walking the form, area and point lists. The first getInstance call loads the Dvir
 * through the app's DvirManager, and later calls return that same object until clearInstance drops
 * it. While indexing, each area is given the number of its points that have a non-empty value, and
 * points with empty values are collected separately. updatePoint swaps an edited point into its
 * area's list and re-indexes. The dirty flag is only set by callers; loadDvir resets it.
 */
package com.solnonia.vtlib.form.perform;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.ArrayList;
import java.util.List;

public class DvirCache {
    /**
     * Process-wide instance, created lazily by getInstance and reset to null by clearInstance.
     */
    private static DvirCache INSTANCE;

    private Dvir dvir;
    private LongSparseArray<DvirForm> formsById = new LongSparseArray<>();
    private LongSparseArray<DvirArea> areasById = new LongSparseArray<>();
    private LongSparseArray<DvirPoint> pointsById = new LongSparseArray<>();
    /**
     * Points whose value was null or empty at indexing time.
     */
    private LongSparseArray<DvirPoint> unfilledPointsById = new LongSparseArray<>();
    /**
     * Callers set this through setDirty after writing to the database.
     * DvirPerformFragment.reloadDvir reloads from the database only while it is true, and loadDvir
     * clears it.
     */
    private boolean dirty = false;

    private DvirCache(Dvir dvir) {
        setDvir(dvir);
    }

    /**
     * When no instance exists, fetches the Dvir with this id and indexes it. Otherwise returns the
     * existing instance as it is, without fetching.
     */
    public static DvirCache getInstance(long dvirId) {
        if (INSTANCE == null) {
            Dvir d = VtApplication.Companion.getInstance().getAppComponent().getDvirManager().getDvir(dvirId);
            INSTANCE = new DvirCache(d);
        }

        return INSTANCE;
    }

    public static void clearInstance(){
        if (INSTANCE != null){
            INSTANCE = null;
        }
    }

    private void setDvir(Dvir dvir) {
        this.dvir = dvir;
        indexForms(dvir);
    }

    private void indexForms(Dvir dvir) {
        for (DvirForm f : dvir.getDvirForms()) {
            formsById.put(f.getId(), f);
            indexAreas(f);
        }
    }

    private void indexAreas(DvirForm form) {
        for (DvirArea a : form.getAreas()) {
            areasById.put(a.getId(), a);
            indexPoints(a);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. For an area whose points have the values
     * "true", "" and null, the completed count is 1 and the other two points go into
     * unfilledPointsById.
     */
    private void indexPoints(DvirArea area) {
        int checkedNumPoints = 0;
        for (DvirPoint p : area.getDvirPoints()) {
            pointsById.put(p.getId(), p);

            if (!TextUtils.isEmpty(p.getValue())){
                checkedNumPoints++;

            } else {
                unfilledPointsById.put(p.getId(), p);
            }
        }

        area.setCompletedPointsCount(checkedNumPoints);
    }

    public boolean isDirty(){
        return dirty;
    }

    public void setDirty(boolean dirty){
        this.dirty = dirty;
    }

    /**
     * Empties the form, area and point maps and re-walks the given Dvir, which also recomputes
     * each area's completed count. Returns this so calls can be chained.
     */
    public DvirCache loadDvir(Dvir dvir) {
        dirty = false;
        formsById.clear();
        areasById.clear();
        pointsById.clear();
        setDvir(dvir);
        return this;
    }

    /**
     * Re-indexes the Dvir object already held, so edits made to its lists in place show up in the
     * maps and counts.
     */
    public void reload(){
        loadDvir(dvir);
    }

    public Dvir getDvir(){
        return dvir;
    }

    public List<DvirForm> getForms(){
        return dvir.getDvirForms();
    }

    public DvirForm getForm(long formId){
        return formsById.get(formId);
    }

    public List<DvirArea> getAreas(){
        List<DvirArea> areas = new ArrayList<>();
        for (DvirForm form : getDvir().getDvirForms()){
            areas.addAll(form.getAreas());
        }

        return areas;
    }

    public DvirArea getArea(long areaId){
        return areasById.get(areaId);
    }

    public DvirPoint getPoint(long pointId){
        return pointsById.get(pointId);
    }

    /**
     * Puts the point in the id map, then finds the entry with the same id in its area's list and
     * replaces that object, so the tree and the maps share one instance. The closing reload
     * rebuilds the maps from the tree and recounts completed points.
     */
    public void updatePoint(DvirPoint dvirPoint) {
        pointsById.put(dvirPoint.getId(), dvirPoint);
        if (areasById.get(dvirPoint.getDvirAreaId()) != null) {
            DvirArea sq = areasById.get(dvirPoint.getDvirAreaId());
            for (int i = 0; i < sq.getDvirPoints().size(); i++) {
                if (sq.getDvirPoints().get(i).getId() == dvirPoint.getId()) {
                    sq.getDvirPoints().set(i, dvirPoint);
                    break;
                }
            }
            areasById.put(sq.getId(), sq);
        }
        reload();
    }

    /**
     * Scans every indexed point at call time and keeps those whose value is null or empty.
     */
    public List<DvirPoint> getUnfilledPoints(){
        List<DvirPoint> points = new ArrayList<>();
        for (int i = 0; i < pointsById.size(); i++){
            DvirPoint point = pointsById.valueAt(i);
            if (TextUtils.isEmpty(point.getValue())){
                points.add(point);
            }
        }

        return points;
    }

    public int getPointCount(){
        return pointsById.size();
    }
}
