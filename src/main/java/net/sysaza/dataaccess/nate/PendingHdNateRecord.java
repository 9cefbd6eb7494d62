package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Pending header-detail NATE record. The child records for the children tables are represented only by their NwId;
 * they are fully instantiated only when they are actually needed.<br>
 * <br>
 * The NwId&lt;&gt;child table name association is maintained in a Map whose keys duplicate the keys of the child
 * list Map.<br>
 * <br>
 * The child Map is made to behave as if it was already populated by Lists of NateRecord-derived objects.
 * Those NateRecord-derived objects are created only when they are actually retrieved from the Map's data,
 * either through get(int) on a child list or through its iterators. Each such access fetches the record again.
 */
class PendingHdNateRecord extends NateRecord {
  /**
   * Needed later to look up the BDM, connection and container each time a child record is fetched.
   */
  private final NwContext nwCtx;
  
  /**
   * Map from the table name to the list of NwIds of its child records.
   */
  private final Map<String, List<String>> childNwIds = new HashMap<>();
  
  /**
   * Map from the table name to the Collection of its child NateRecord objects. This Map duplicates the keys
   * for the childNwIds Map.
   */
  private final Map<String, List<NateRecord>> childMap = new PendingHdChildrenMap();
  
  /**
   * Fails fast on a null context because child lookups cannot work without one.
   */
  PendingHdNateRecord(final NateRecord.Builder builder, final NwContext ctx) {
    super(builder);
    if (ctx == null) {
      throw new IllegalArgumentException("NwContext must be specified when constructing a PendingHdNateRecord");
    }
    nwCtx = ctx;
  }
  
  /**
   * Returns the live map, so changes made by callers show up in getChildren and getChildCount.
   */
  Map<String, List<String>> getChildNwIds() {
    return childNwIds;
  }
  
  /**
   * Creates the table's list on first use; duplicate NwIds are kept and show up as repeated
   * children.
   */
  void addChildNwId(final String table, final String nwId) {
    childNwIds.computeIfAbsent(table, k -> new ArrayList<>()).add(nwId);
  }
  
  @Override
  public Map<String, List<NateRecord>> getChildren() {
    return childMap;
  }

  /**
   * Copies identity, disposition, hints and errors from this record but takes table and data from
   * the arguments; child NwIds are copied only when base is true.
   */
  public PendingHdNateRecord cloneRecord(final String tableName, final Document dataDoc,
                                         final String lastModified, final boolean base) {
    final NateRecord.Builder builder  = 
      (new NateRecord.Builder()).
                        table(tableName).
                        dataDocument(dataDoc).
                        nwId(getNwId()).
                        disposition(getDisposition()).
                        uiHints(getUIHints()).
                        errorMessages(getErrorMessages());
    // A base version stored in the document wins over lastModified; when both are empty the
    // builder gets no base version.
    final String baseVersion = dataDoc.getString("nwBaseVersion");
    if (!StringUtils.isEmpty(baseVersion)) {
      builder.baseVersion(baseVersion);
    } else if (!StringUtils.isEmpty(lastModified)) {
      builder.baseVersion(lastModified);
    }
    final PendingHdNateRecord result = builder.buildPendingHd(nwCtx);
    if (base) {
      // Shares the same List instances, so later addChildNwId calls on either record for an
      // existing table show up in both.
      result.childNwIds.putAll(childNwIds);
    }
    
    return result;
  }

  /**
   * Counts NwIds across all tables without fetching any record; duplicates count each time.
   */
  @Override
  int getChildCount() {
    int result = 0;
    for (final List<String> list : childNwIds.values()) {
      result += list.size();
    }    
    return result;
  }
  
  /**
   * Map of child collection name to the collection of child records. This Map instantiates a PendingHdChildList object
   * specific to the table name, which returns the child record objects themselves.
   */
  private class PendingHdChildrenMap implements Map<String, List<NateRecord>> {
    /**
     * Caches one list view per table; each view reads the live NwId list, so later additions stay
     * visible.
     */
    private final Map<String, PendingHdChildList> children = new HashMap<>();
    
    @Override
    public int size() {
      return childNwIds.size();
    }
    
    @Override
    public boolean isEmpty() {
      return childNwIds.isEmpty();
    }
    
    @Override
    public boolean containsKey(final Object key) {
      return childNwIds.containsKey(key);
    }
    
    @Override
    public boolean containsValue(final Object value) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public List<NateRecord> get(final Object key) {
      // Unknown tables return null, as in Map.get; a non-String key that is present throws
      // instead.
      if (childNwIds.containsKey(key)) {
        if (key instanceof String) {
          return children.computeIfAbsent((String) key, k -> new PendingHdChildList(k, childNwIds.get(k)));
        } else {
          throw new IllegalArgumentException("key must be of type String");
        }
      }

      return null;
    }
    
    @Override
    public List<NateRecord> put(final String key, final List<NateRecord> value) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public List<NateRecord> remove(final Object key) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putAll(final Map<? extends String, ? extends List<NateRecord>> m) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Set<String> keySet() {
      return childNwIds.keySet();
    }
    
    @Override
    public Collection<List<NateRecord>> values() {
      throw new UnsupportedOperationException();
    }
    
    /**
     * Builds a new set on each call; the entries hold cached list views, and no record is fetched
     * until those lists are read.
     */
    @Override
    public Set<Map.Entry<String, List<NateRecord>>> entrySet() {
      final Set<String> childTables = childNwIds.keySet();
      final Set<Map.Entry<String, List<NateRecord>>> result = new HashSet<>();
      for (final String tableName : childTables) {
        final List<NateRecord> value = get(tableName);
        result.add(new PendingHdChildrenMapEntry(tableName, value));
      }
      
      return result;
    }

    /**
     * Immutable Map entry object for the children Map.
     */
    private class PendingHdChildrenMapEntry implements Map.Entry<String, List<NateRecord>> {
      private final String key;
      private final List<NateRecord> value;
      
      PendingHdChildrenMapEntry(final String key, final List<NateRecord> value) {
        this.key = key;
        this.value = value;
      }
      
      @Override
      public String getKey() {
        return key;
      }
      
      @Override
      public List<NateRecord> getValue() {
        return value;
      }
      
      @Override
      public List<NateRecord> setValue(final List<NateRecord> value) {
        throw new UnsupportedOperationException();
      }
    }
  }
  
  /**
   * Table-specific read-only child table List implementation which instantiates the child record objects
   * when they are accessed through get(int) or through its iterators.
   */
  private class PendingHdChildList implements List<NateRecord> {
    private final String tableName;
    private final List<String> nwIds;
    
    PendingHdChildList(final String tableName, final List<String> nwIds) {
      this.tableName = tableName;
      this.nwIds = nwIds;
    }

    @Override
    public int size() {
      return nwIds.size();
    }

    @Override
    public boolean isEmpty() {
      return nwIds.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
      throw new UnsupportedOperationException();
    }

    @Override
    public @NonNull Iterator<NateRecord> iterator() {
      return new PendingHdChildListIterator();
    }

    @Override
    public @NonNull Object[] toArray() {
      throw new UnsupportedOperationException();
    }

    @Override
    public <T> @NonNull T[] toArray(final T[] a) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(final NateRecord nateRecord) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final Object o) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final Collection<? extends NateRecord> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends NateRecord> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }

    @Override
    public NateRecord get(final int index) {
      // A bad index throws from the underlying NwId list before any fetch.
      return getRecord(nwIds.get(index));
    }

    @Override
    public NateRecord set(final int index, final NateRecord element) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void add(final int index, final NateRecord element) {
      throw new UnsupportedOperationException();
    }

    @Override
    public NateRecord remove(final int index) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf(final Object o) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOf(final Object o) {
      throw new UnsupportedOperationException();
    }

    @Override
    public @NonNull ListIterator<NateRecord> listIterator() {
      return new PendingHdChildListIterator();
    }

    /**
     * Only a start-at-zero iterator is offered; starting at another index throws.
     */
    @Override
    public @NonNull ListIterator<NateRecord> listIterator(final int index) {
      throw new UnsupportedOperationException();
    }

    @Override
    public @NonNull List<NateRecord> subList(final int fromIndex, final int toIndex) {
      throw new UnsupportedOperationException();
    }

    /**
     * Get the child NateRecord-derived object for a given child record NwId, fetching it from the pending
     * NATE container with inserted records included. A fetch failure is reported as a NoSuchElementException.
     * 
     * @param nwId The NwId of the record object to retrieve.
     */
    NateRecord getRecord(final String nwId) {
      NateRecord result = null;
      try {
        final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        // Header-detail tables are fetched through their header schema, with the BDM name passed
        // as the detail table.
        final String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
        final String hdTableName = tableBdm.getHeaderDetail() ? tableBdm.getbdmName() : null;
        final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData());
        final NateContainerImpl container = NateContainerImpl.getContainer(nwCtx);
        // The container flag is shared, so its prior value is saved and put back in finally even
        // when the fetch fails.
        final boolean originalIncludeInserted = container.isIncludeInsertedRecordsInFetch();
        try {
          container.setIncludeInsertedRecordsInFetch(true);
          result = container.getPendingRecord(nwCtx, conn, tableBdm, realTableName, hdTableName, nwId, false);
        } finally {
          container.setIncludeInsertedRecordsInFetch(originalIncludeInserted);
        }
      } catch (final NwException ex) {
        // Iterator and List methods cannot throw checked exceptions, so the failure is rethrown
        // unchecked with a message in the default locale.
        throw new NoSuchElementException(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
      }
      
      return result;
    }

    /**
     * Table-specific child record object List Iterator returned by the PendingHdChildList object. 
     */
    private class PendingHdChildListIterator implements ListIterator<NateRecord> {
      private final ListIterator<String> nwIdIterator =  nwIds.listIterator();
      
      @Override
      public boolean hasNext() {
        return nwIdIterator.hasNext();
      }
      
      @Override
      public NateRecord next() {
        final String nwId = nwIdIterator.next();
        return getRecord(nwId);
      }
      
      @Override
      public boolean hasPrevious() {
        return nwIdIterator.hasPrevious();
      }
      
      @Override
      public NateRecord previous() {
        final String nwId = nwIdIterator.previous();
        return getRecord(nwId);
      }
      
      @Override
      public int nextIndex() {
        return nwIdIterator.nextIndex();
      }
      
      @Override
      public int previousIndex() {
        return nwIdIterator.previousIndex();
      }
      
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
      
      @Override
      public void set(final NateRecord nateRecord) {
        throw new UnsupportedOperationException();
      }
      
      @Override
      public void add(final NateRecord nateRecord) {
        throw new UnsupportedOperationException();
      }
    }
  }
}
