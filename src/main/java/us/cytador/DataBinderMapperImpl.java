/*
 * Maps one layout id to an internal index and returns the base adapters data binding mapper as its
 * only dependency, so binding lookups can also go through that mapper.
 */
package us.cytador;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    // maps layout ids to internal layout indexes
    private static final SparseIntArray LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        LAYOUT_ID_LOOKUP.put(2131492954, 1);
    }

    @Override
    public List collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }
}
