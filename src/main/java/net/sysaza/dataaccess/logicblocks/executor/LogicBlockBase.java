package net.sysaza.dataaccess.logicblocks.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base for every logic block. Instances are filled in only by LogicBlockBuilder.build(),
 * which sets the private fields directly, so the class has no setters for context, name,
 * lifecycle, stripe, detail id or payload.
 */
public abstract class LogicBlockBase {
    private NwContext nwContext;
    
    private String name;
    
    /**
     * Starts empty and is only ever added to, so getUiHintsList() never returns null.
     */
    protected final List<InterfaceHints> uiHints = new ArrayList<>();
    private String lifecycle;
    private String tenantStripe;
    
    /**
     * Becomes true only through setTimingData(); until then timingData stays null and no timing is
     * recorded.
     */
    protected boolean recordTimeDate = false;
    protected LogicBlockTimingData timingData = null;
    
    private Document payload;

    // If this was called from a view element, these parameters have the details
    // of the view's filter and sort
    protected Document receivedFilter;
    protected String receivedSort;
    protected String receivedFilterTable;
    
    protected String currentDetailId = null;
    
    /**
     * Protected so that logic blocks are created through
     * {@link LogicBlockBuilder} rather than directly.
     */
    protected LogicBlockBase() {
        // nothing to do
    }
    
    /**
     * 
     * @return A filter document (predicate list) if the LB was called from
     * the View Msg logic block from a list view.
     * Technical details: the list view was based on a data search of 
     * some sort when called. The search parameters are retained 
     * here. May be NULL
     */
    public Document getReceivedFilter() {
        return this.receivedFilter;
    }
    
    /**
     * 
     * @return Sort parameters if the LB was called from
     * the View Msg logic block from a list view. May be NULL
     */
    public String getReceivedSort() {
        return this.receivedSort;
    }
    
    /**
     * converts the received sort from String to List<String> as split on ,
     *
     * @return Sort parameters list if available, else empty list
     */
    public List<String> getReceivedSortList(String table) throws NwSysLBRunTimeException {
        List<String> sortList;
        // Rejects the request unless the given table is in the same specialization hierarchy as
        // the table the received filter came from. This stops a sort from one table being applied
        // to an unrelated one.
        if (!SpecializationTableUtils.isInSpecializationHierarchy(getNwContext(), table, getReceivedFilterTable())) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RECEIVED_SORT_TABLE_MISMATCH,
                    this.getReceivedFilterTable(), table);
        }
        // A null or empty sort gives an empty, modifiable list. A non-empty sort gives a
        // fixed-size list from Arrays.asList, so callers cannot add or remove entries. For example
        // "name,-date" becomes ["name", "-date"], with no trimming of spaces around the commas.
        if (!StringUtils.isEmpty(this.receivedSort)) {
            sortList = Arrays.asList(this.receivedSort.split(","));
        } else {
            sortList = new ArrayList<>();
        }
        return sortList;
    }
            
    /**
     * @return The table we queried to get a received filer or sort if
     * the LB was called from
     * the View Msg logic block from a list view. May be NULL.
     * Note that we force the received filter and sort in the view msg LB to be against one table only.
     * So this value, if set, can be used to verify that the sort or filter doesn't try to cross an outer join
     * boundary in violation.
     *
     */
    public String getReceivedFilterTable() {
        return this.receivedFilterTable;
    }
    
    /**
     * This is the method that must be implemented and will be called
     * when the logic block is invoked.
     * 
     * @param lbInput the logic block's input, i.e. its payload
     * @return result with an appropriate status code
     * @throws NwException in case a developer-defined and thus known condition
     * occurs during execution (no system exception)
     */
    @LogicBlocks
    public abstract @NonNull LogicBlockOutput execute(LogicBlockInput lbInput) throws NwException;

    /**
     * Returns the logic block's name as it appears in the LB table.
     *
     * @return expanded name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the logic block's type as stored in its metadata.
     *
     * @return the logic block's type
     */
    protected LogicBlockType getType() {
        // Looks the metadata up by name on every call. Name and context must already be set by the
        // builder, and a failed lookup surfaces here when getBlockType() is called on the result.
        LogicBlock logicBlock = MetadataService.getFetchingService()
            .getObjectByName(nwContext, LogicBlock.class, getName());
        
        return logicBlock.getBlockType();
    }
    
    /**
     * For internal use by logic blocks who want to track how long
     * SQL and HTTP calls take.
     * If not set, we don't track timing.
     * 
     * @param timingDate 
     */
    public void setTimingData(LogicBlockTimingData timingDate){
        this.timingData = timingDate;
        // Passing null still turns recording on, so timingData may be null even while
        // recordTimeDate is true.
        this.recordTimeDate = true;
    }
    
    /**
     * Returns the lifecycle that determines all actions performed and decisions
     * made by the logic block.
     *
     * @return the lifecycle
     */
    public String getLifecycle() {
        return lifecycle;
    }
    
    /**
     * @return the tenant stripe
     */    
    public String getTenantStripe() {
        return this.tenantStripe;
    }
    
    /**
     * Returns the logic block's payload set via the builder setter; must be
     * called by subclasses within the execute() method to access any payload.
     *
     * @return the logic block's payload
     *
     * @deprecated Don't rely on the raw payload; this will be removed.
     */
    @Deprecated(forRemoval = true)
    protected Document getPayload() {
        return payload;
    }
    
    /**
     * Returns the current NextWorld context.
     *
     * @return NextWorld context
     */
    public NwContext getNwContext() {
        return this.nwContext;
    }
    
    /**
     * Allows subclasses to add UI hints that will be returned to client to modify their behavior.
     * 
     * @param hint    UI hint to add
     */
    protected void addUiHint(InterfaceHints hint) {
        this.uiHints.add(hint);
    }
    
    /**
     * Returns the list of all UI hints.
     * 
     * @return all UI hints, never {@code null}
     */
    protected List<InterfaceHints> getUiHintsList() {
        return this.uiHints;
    }

    /**
     * Returns the ID of the current detail instance. Will be {@code null} for
     * non detail calls. Cannot be {@code null} for builder detail logic blocks,
     * but can be null for callee detail logic blocks.
     * 
     * @return The ID of the current detail instance, or {@code null}.
     */
    public String getCurrentDetailId() {
        return this.currentDetailId;
    }
    
    /**
     * 
     * @return Whether the logic block has been canceled
     */
    protected boolean isCanceled() {
        // Needs a context carrying an LB context; calling this on an instance built without
        // setNwContext fails.
        return nwContext.getLBContext().isCanceled();
    }
    
    /** 
     * Throws an NwLogicBlockCanceledException if this LB was canceled.
     * Developers might want to call this at reasonable points in their
     * logic blocks
     * 
     * @throws NwLogicBlockCanceledException 
     */
    protected void checkForCanceled() throws NwLogicBlockCanceledException {
        if (isCanceled()) {
            throw new NwLogicBlockCanceledException("Execution of logic block was canceled");
        }
    }


    /**
     * Generates and returns a Apache commons Pair of datatype and Java
     * object to be used for passing input or output to or
     * through generated Logic Block code
     * 
     * The type of Pair this returns should be the same as the type
     * of a lb generated Logic Block 
     * 
     * @param dataType The datatype (e.g. string)
     * @param rawValue The value as a Java object (e.g. a new String that
     * says "hello" in it)
     * @return created Pair to pass along
     */
    @LogicBlocks
    protected Pair<String, Object> createPair(final String dataType, final Object rawValue){
        // Anonymous immutable Pair: setValue has no effect and returns null, and compareTo reports
        // every pair as equal, so these pairs cannot be sorted or updated.
        Pair retValue = new Pair() {
            
            @Override
            public Object getLeft() {
                return dataType;
            }

            @Override
            public Object getRight() {
                return rawValue;
            }

            @Override
            public int compareTo(Object o) {
                // don't need this
                return 0;
            }

            @Override
            public Object setValue(Object v) {
                // don't need this
                return null;
            }          
        };      
        
        return retValue;
    }
    
    /**
     * Builder implements the builder pattern and helps with mandatory
     * initialization and pieces for the logic block execution
     */
    public static class LogicBlockBuilder {
        private Class<? extends LogicBlockBase> clazz;
        private NwContext nwContext;
        private String name;
        private String lifecycle;
        private String tenantStripe;
        private String currentDetailId;
        private Document payload;
        
        /**
         * Creates a builder to create a subclass of {@link LogicBlockBase}
         * execution when run on the given class.
         * 
         * @param clazz The class to execute.
         */
        public LogicBlockBuilder(Class<? extends LogicBlockBase> clazz) {
            this.clazz = clazz;
        }

        /**
         * Sets the current NextWorld context for the entire request.
         * Only user contexts are accepted.
         * 
         * @param ctx NextWorld context
         * @return builder
         */
        public LogicBlockBuilder setNwContext(NwContext ctx) {
            // A system context, or null, is refused here, before anything is assigned, so a built
            // logic block can only hold a user context or no context at all.
            if (!(ctx instanceof NwUserContext)) {
                throw new NwSysLBExecutorException(NwSysLBExecutorException.ErrorCode.SYSTEM_CONTEXT);
            }
            nwContext = ctx;
            return this;
        }

        /**
         * Sets the current logic block to be executed.
         * 
         * @param name expanded name
         * @return builder
         */
        public LogicBlockBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the current logic block's payload.
         * 
         * @deprecated logic blocks shouldn't have a raw view on payloads
         * 
         * @param payload payload
         * @return builder
         */
        @Deprecated(forRemoval = true)
        public LogicBlockBuilder setPayload(Document payload) {
            this.payload = payload;
            return this;
        }
        
        /**
         * Sets the lifecycle; required for logic blocks that (in some form)
         * deal with data transactions. It might be something like customer
         * team development
         * 
         * @param lifecycleIn 
         * @return builder with lifecycle set
         */
        public LogicBlockBuilder setLifecycle(String lifecycleIn) {
            this.lifecycle = lifecycleIn;
            return this;
        }
        
        /**
         * Sets the tenant stripe if applicable or required. Not required for
         * logic blocks who are not dealing with customer data.
         * 
         * @param tenantStripeIn
         * @return LogicBlockBuilder with tenant stripe set 
         */
        public LogicBlockBuilder setTenantStripe(String tenantStripeIn){
            this.tenantStripe = tenantStripeIn;
            return this;
        }
        
        /**
         * Sets the current detail ID. This is needed for all detail builder logic
         * blocks.
         * 
         * @param currentDetailId
         * @return builder
         */
        public LogicBlockBuilder setCurrentDetailId(String currentDetailId
        ) {
            this.currentDetailId = currentDetailId;
            return this;
        }
        
        /**
         * Constructs the logic block conform the builder's settings.
         * Concrete logic block class needs to declare a constructor without
         * arguments, which can be final and/or private, and has to extend
         * {@link LogicBlockBase}.
         * 
         * @return prepared and initialized instance of this logic block
         */
        public LogicBlockBase build() {
            LogicBlockBase instance;
            try {
                // Uses the no-argument constructor found by reflection, so a subclass without one,
                // or an abstract class, fails here. Any reflective failure, including an exception
                // thrown inside the constructor, is wrapped as ERROR_CREATING_LOGIC_BLOCK.
                instance = 
                        clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new NwSysLBExecutorException(e, NwSysLBExecutorException.ErrorCode.ERROR_CREATING_LOGIC_BLOCK);
            }
            // Fields are copied only after construction, so a subclass constructor still sees them
            // all as null.
            instance.nwContext = this.nwContext;
            instance.name = this.name;
            instance.lifecycle = this.lifecycle;
            instance.tenantStripe = this.tenantStripe;
            instance.currentDetailId = this.currentDetailId;
            instance.payload = this.payload;
            return instance;
        }
        
    }
    
    /**
     * Returns an instance of a FormattedErrorMessage, encapsulating a translated message of the specified severity
     *
     * @param errorSeverity the message severity of the returned message
     * @param errorStyle the error style ("list lookup") of the returned message
     * @param errorCode the error code ("list lookup") of the returned message
     * @param causedBy throwable that caused ths exception, may be {@code null}
     * @param args optional message arguments
     * @return instance of a FormattedErrorMessage
     */
    protected @NonNull FormattedErrorMessage createUserMessage(@NonNull LBMessageSeverity errorSeverity,
            @NonNull LBMessageTypes errorStyle, @NonNull ErrorCodeBase errorCode, @Nullable Throwable causedBy, String ... args){
        // Uses this block's own context for the locale and for the call stack put into the error
        // details.
        return createUserMessage(getNwContext(), errorSeverity, errorStyle, errorCode, causedBy, args);
    }

    /**
     * Returns an instance of a TranslatedFormattedErrorMessage, encapsulating a translated message of the specified severity.
     * <p>
     * The inner exception has to be translated with the locale parameter.
     *
     * @param nwCtx the context to use for translation
     * @param errorSeverity the message severity of the returned message
     * @param errorStyle the error style ("list lookup") of the returned message
     * @param errorCode the error code ("list lookup") of the returned message
     * @param causedBy throwable that caused ths exception, may be {@code null}
     * @param args optional message arguments
     * @return instance of a FormattedErrorMessage
     */
    public static @NonNull FormattedErrorMessage createUserMessage(@NonNull NwContext nwCtx,
            @NonNull LBMessageSeverity errorSeverity, @NonNull LBMessageTypes errorStyle, @NonNull ErrorCodeBase errorCode,
            @Nullable Throwable causedBy, String ... args){
        // The exception is never thrown. It only serves to produce the translated text for the
        // error code and arguments in the context's locale.
        NwException dummyEx;
        if (causedBy == null){
            dummyEx = new NwException(errorCode, args);
        } else {
            dummyEx = new NwException(causedBy, true, errorCode, args);
        }
        return new TranslatedFormattedErrorMessage.Builder(errorSeverity.getListLookupValue(), errorCode.toString(),
                dummyEx.getTranslatedMessage(nwCtx.getLocale()))
                .setErrorStyle(errorStyle.getListLookupValue())
                .setErrorDetails(new NwErrorDetails.Builder().setLbStackTrace(nwCtx.getLBContext().getLogicBlockCallStack().getStack()).build())
                .build();
    }
}
