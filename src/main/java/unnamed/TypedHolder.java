/*
 * Holds one value whose meaning depends on the byte kind, and implements many small callback
 * interfaces by casting that value to what each callback needs. The one-argument byte constructor
 * builds a default value per kind, and the other constructors wrap a given object and fix the
 * kind. Several methods check the kind to pick a branch: onApplyInsets, get, onFailure and
 * onResponse. The other methods assume the value already has the right type. The static nullHolder
 * starts with no value; getCreator later fills it with a sign-in button creator and keeps it for
 * later calls, so getSignInButton shares that cached creator.
 */
package unnamed;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.internal.zaaa;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dockedtoolbar.DockedToolbarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lecho.lib.hellocharts.view.ComboLineColumnChartView;

public final class TypedHolder implements TypefaceCallback, MenuModelCallback, InsetsListener, FabSize, ValueProvider, LineDataProvider, ResponseCallback, TaskContinuation, InstanceProvider, ValueApplier, MenuItemHandler, DrawerToggleDelegate {
    public static volatile TypedHolder instance;
    /**
     * Set once by every constructor; the methods that branch compare it against 9, 15, 18 and 24.
     */
    public final byte kind;
    /**
     * Not final: getCreator assigns it lazily, and the (byte, boolean) constructor leaves it null
     * until then.
     */
    public Object value;
    public static final InfoFactory emptyFactory = new InfoFactory((byte) 1);
    /**
     * Built with the constructor that sets no value, so its first getCreator call loads the
     * creator and stores it here.
     */
    public static final TypedHolder nullHolder = new TypedHolder((byte) 2, false);

    /**
     * Kinds with no case here (neither 1, 7, 16, 19 nor 28) get an empty HashSet, so an unexpected
     * byte still yields a non-null value.
     */
    public TypedHolder(byte b) {
        this.kind = b;
        switch (b) {
            case 1:
                ProtoRegistry registry = ProtoRegistry.instance;
                SchemaInfoFactory infoFactory = emptyFactory;
                try {
                    // The descriptor factory is looked up by reflection so this works when that
                    // class is absent; on any failure emptyFactory stays in place.
                    Class<?> cls = Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory");
                    infoFactory = (SchemaInfoFactory) cls.getDeclaredMethod("getInstance", null).invoke(null, null);
                } catch (Exception unused) {
                    // the descriptor factory is optional; keep the empty one
                }
                // The default factory comes first in the array, so the composite consults it
                // before the optional descriptor factory.
                SchemaInfoFactory[] factories = {InfoFactory.defaultFactory, infoFactory};
                CompositeInfoFactory composite = new CompositeInfoFactory();
                composite.factories = factories;
                Charset charset = ProtoInternal.charset;
                this.value = composite;
                return;
            case 7:
                this.value = new AtomicInteger(0);
                return;
            case 16:
                TimeUnit.MINUTES.getClass();
                TimeSource timeSource = TimeSource.system;
                timeSource.getClass();
                this.value = new TimedValue(timeSource);
                return;
            case 19:
                this.value = new AtomicHead(InitialState.instance);
                return;
            case 28:
                this.value = new HashMap();
                return;
            default:
                this.value = new HashSet();
                return;
        }
    }

    /**
     * The boolean is ignored; it only selects this overload, which keeps value null.
     */
    public TypedHolder(byte b, boolean z) {
        this.kind = b;
    }

    public TypedHolder(Object obj, byte b) {
        this.kind = b;
        this.value = obj;
    }

    public TypedHolder(HostComponent component) {
        this.kind = (byte) 10;
        // Rejects a null component before storing it, so later casts never see null for kind 10.
        Guard.checkNotNull(component);
        this.value = component;
    }

    public TypedHolder(CrashReportTask task, String str) {
        this.kind = (byte) 17;
        this.value = task;
    }

    public TypedHolder(CodedOutput output) {
        this.kind = (byte) 12;
        byte[] emptyBytes = ProtoBytes.emptyArray;
        this.value = output;
        // Links the output back to this holder so that writeMessage can pass this holder to
        // schema.writeTo as the writer for nested fields.
        output.wrapper = this;
    }

    public TypedHolder(EditText editText) {
        this.kind = (byte) 22;
        this.value = new TextWatcherHolder(editText, (byte) 24);
    }

    public TypedHolder(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.kind = (byte) 26;
        // On API 25 and up the content is wrapped in ContentInfoApi25; older versions store the
        // three values in a TripleHolder with kind 18.
        if (Build.VERSION.SDK_INT >= 25) {
            this.value = new ContentInfoApi25(uri, clipDescription, uri2);
        } else {
            this.value = new TripleHolder(uri, clipDescription, uri2, (byte) 18, false);
        }
    }

    public static SignInButtonCreatorProxy asSignInButtonCreator(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // If the binder lives in this process, its local interface is returned directly; otherwise
        // a new proxy is built over the binder with the same descriptor string.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ISignInButtonCreator");
        return localInterface instanceof SignInButtonCreatorProxy ? (SignInButtonCreatorProxy) localInterface : new SignInButtonCreatorProxy(iBinder, "com.google.android.gms.common.internal.ISignInButtonCreator", (byte) 0);
    }

    public static View getSignInButton(Context context, int i, int i2) throws CreatorException {
        TypedHolder typedHolder = nullHolder;
        try {
            zaaa config = new zaaa(1, i, i2, null);
            WrappedObject wrappedContext = new WrappedObject(context);
            // getCreator may load and cache the creator; every failure, including a failed remote
            // call or cast, becomes a CreatorException.
            return (View) WrappedObject.unwrap(((SignInButtonCreatorProxy) typedHolder.getCreator(context)).createButton(wrappedContext, config));
        } catch (Exception e) {
            // The capacity is sized to fit the message: size 2 and color 1 give 1 + 42 + 1 = 44,
            // which is exactly the message length, since the two fixed pieces total 42 characters.
            StringBuilder sb = new StringBuilder(String.valueOf(i).length() + 42 + String.valueOf(i2).length());
            sb.append("Could not get button with size ");
            sb.append(i);
            sb.append(" and color ");
            sb.append(i2);
            throw new CreatorException(sb.toString(), e);
        }
    }

    @Override
    public final void applyTypeface(Typeface typeface) {
        TextLayoutHelper helper = (TextLayoutHelper) this.value;
        // Layout is recalculated only when updateTypeface reports a change.
        if (helper.updateTypeface(typeface)) {
            helper.recalculate(false);
        }
    }

    @Override
    public final AppliedValue apply() {
        return (AppliedValue) this.value;
    }

    @Override
    public final void setHomeIndicator(Drawable drawable, int i) {
        ActionBar actionBar = ((Activity) this.value).getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawable);
            actionBar.setHomeActionContentDescription(i);
        }
    }

    @Override
    public final InsetsCompat onApplyInsets(View view, InsetsCompat insets, RelativePadding padding) {
        byte b = this.kind;
        if (b == 9) {
            BottomAppBar bottomAppBar = (BottomAppBar) this.value;
            // Each inset is stored only when its matching flag (x0, y0 or z0) is true; the left
            // and right insets also record whether the value changed.
            if (bottomAppBar.x0) {
                bottomAppBar.E0 = insets.getBottomInset();
            }
            boolean leftChanged = false;
            if (bottomAppBar.y0) {
                leftChanged = bottomAppBar.G0 != insets.getLeftInset();
                bottomAppBar.G0 = insets.getLeftInset();
            }
            boolean rightChanged = false;
            if (bottomAppBar.z0) {
                rightChanged = bottomAppBar.F0 != insets.getRightInset();
                bottomAppBar.F0 = insets.getRightInset();
            }
            if (leftChanged || rightChanged) {
                Animator animator = bottomAppBar.o0;
                if (animator != null) {
                    animator.cancel();
                }
                Animator animator2 = bottomAppBar.n0;
                if (animator2 != null) {
                    animator2.cancel();
                }
                bottomAppBar.I();
                bottomAppBar.H();
            }
            return insets;
        }
        DockedToolbarLayout dockedToolbarLayout = (DockedToolbarLayout) this.value;
        Boolean bottomFlag = dockedToolbarLayout.p;
        Boolean topFlag = dockedToolbarLayout.o;
        // When both o and p are set and both are false, the insets pass through and the padding is
        // left untouched.
        if (topFlag != null && bottomFlag != null && !topFlag.booleanValue() && !bottomFlag.booleanValue()) {
            return insets;
        }
        InsetValues values = insets.impl.getInsets(655);
        int bottom = values.bottom;
        int top = values.top;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // With no explicit top flag, the top inset is used only if DockedToolbarLayout.a accepts
        // the layout params with 48 and the layout fits system windows; the bottom check uses 80
        // in the same way.
        int fitTop = (DockedToolbarLayout.a(layoutParams, 48) && topFlag == null && dockedToolbarLayout.getFitsSystemWindows()) ? top : 0;
        int fitBottom = (DockedToolbarLayout.a(layoutParams, 80) && bottomFlag == null && dockedToolbarLayout.getFitsSystemWindows()) ? bottom : 0;
        // An explicit flag overrides the fit check. For example, with p true and a bottom inset of
        // 48, bottom becomes 48 whatever the layout params are; with p false it becomes 0.
        if (bottomFlag != null) {
            bottom = bottomFlag.booleanValue() ? bottom : 0;
        } else {
            bottom = fitBottom;
        }
        if (topFlag != null) {
            top = topFlag.booleanValue() ? top : 0;
        } else {
            top = fitTop;
        }
        // The inset is added to the padding object passed in, so the padding accumulates across
        // calls on that object, and the view then takes the combined values.
        padding.top += top;
        padding.bottom += bottom;
        view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
        return insets;
    }

    public final StateNode getHead() {
        Object head;
        head = UnsafeAccess.unsafe.getObjectVolatile((AtomicHead) this.value, AtomicHead.headOffset);
        // The slot stores Sentinels.nullMarker in place of null, so it is mapped back to null
        // here.
        if (head == Sentinels.nullMarker) {
            head = null;
        }
        return (StateNode) head;
    }

    @Override
    public final int getFabHeight() {
        return ((ExtendedFloatingActionButton) this.value).getMeasuredHeight();
    }

    @Override
    public final int getCollapsedSize() {
        return ((ExtendedFloatingActionButton) this.value).q0;
    }

    @Override
    public final boolean isHomeAsUpEnabled() {
        ActionBar actionBar = ((Activity) this.value).getActionBar();
        return actionBar != null && (actionBar.getDisplayOptions() & 4) != 0;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 18:
                // Every call builds a new TripleHolder from the Context held by the wrapped
                // holder, along with fresh time providers.
                return new TripleHolder((Context) ((TypedHolder) this.value).value, new TimeProvider((byte) 21), new UptimeProvider((byte) 19), (byte) 12);
            case 24:
                // Fails on a null provided value instead of returning it.
                ProvidedValue provided = (ProvidedValue) ((ModuleHolder) this.value).provided;
                Checks.checkNotNull(provided);
                return provided;
            default:
                return this.value;
        }
    }

    @Override
    public final LineSeriesData getLineChartData() {
        return ((ComboLineColumnChartView) this.value).x.i;
    }

    @Override
    public final int getFabPadding() {
        return ((ExtendedFloatingActionButton) this.value).p0;
    }

    public final float getAnimatedValue(View view, String str) {
        HashMap attributes;
        HashMap values = (HashMap) this.value;
        // Returns NaN when the view is absent, has no attribute map, lacks the key, or maps to a
        // null or empty array; otherwise the first element.
        if (values.containsKey(view) && (attributes = (HashMap) values.get(view)) != null && attributes.containsKey(str)) {
            float[] floats = (float[]) attributes.get(str);
            if (floats == null || floats.length <= 0) {
                return Float.NaN;
            }
            return floats[0];
        }
        return Float.NaN;
    }

    @Override
    public final boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        MenuItemClickListener listener = ((ActionMenuView) this.value).z;
        if (listener != null) {
            Toolbar toolbar = (Toolbar) ((MenuCallbackHolder) listener).owner;
            boolean handled;
            // Tries toolbar.U.a first; only if that returns false is the item forwarded to the
            // window callback with feature id 0. If W is null the item counts as unhandled.
            if (toolbar.U.a(menuItem)) {
                handled = true;
            } else {
                ToolbarItemClickListener itemClickListener = toolbar.W;
                handled = itemClickListener != null ? ((ToolbarBarHost) ((ItemClickForwarder) itemClickListener).target).toolbarWrapper.windowCallback.onMenuItemSelected(0, menuItem) : false;
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Drawable getHomeUpIndicator() {
        // Reads the indicator from the themed context so that the action bar's theme applies. The
        // TypedArray is recycled after the drawable is read.
        TypedArray obtainStyledAttributes = getThemedContext().obtainStyledAttributes(null, new int[]{android.R.attr.homeAsUpIndicator}, android.R.attr.actionBarStyle, 0);
        Drawable drawable = obtainStyledAttributes.getDrawable(0);
        obtainStyledAttributes.recycle();
        return drawable;
    }

    @Override
    public final void setHomeActionDescription(int i) {
        ActionBar actionBar = ((Activity) this.value).getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(i);
        }
    }

    public final Object getCreator(Context context) throws CreatorException {
        SignInButtonCreatorProxy creator = (SignInButtonCreatorProxy) this.value;
        // A cached creator is reused, so the package lookup and class loading happen at most once
        // after a success.
        if (creator != null) {
            return creator;
        }
        Guard.checkNotNull(context);
        int versionCode = PlayServicesInfo.versionCode;
        Context remoteContext = null;
        try {
            // A NameNotFoundException is swallowed here, and the null check below turns it into a
            // CreatorException.
            remoteContext = context.createPackageContext("com.google.android.gms", 3);
        } catch (PackageManager.NameNotFoundException unused) {
            // handled by the null check below
        }
        if (remoteContext == null) {
            throw new CreatorException("Could not get remote context.");
        }
        ClassLoader classLoader = remoteContext.getClassLoader();
        try {
            // The instance is cast to IBinder, wrapped by asSignInButtonCreator, and stored in
            // value before it is returned.
            return this.value = asSignInButtonCreator((IBinder) classLoader.loadClass("com.google.android.gms.common.ui.SignInButtonCreatorImpl").newInstance());
        } catch (ClassNotFoundException e) {
            throw new CreatorException("Could not load creator class.", e);
        } catch (InstantiationException e2) {
            throw new CreatorException("Could not instantiate creator.", e2);
        } catch (IllegalAccessException e3) {
            throw new CreatorException("Could not access creator.", e3);
        }
    }

    public final void hideView(View view) {
        // Only a view that still has a parent gets its visibility changed, but the listener is
        // told of the change in either case.
        if (view.getParent() != null) {
            view.setVisibility(8);
        }
        ((VisibilityListener) this.value).onVisibilityChanged(0);
    }

    @Override
    public final void onFailure(PendingCall call, Throwable th) {
        // Kind 15 completes a future; every other kind resumes a result sink. A failure is wrapped
        // in FailureResult, while a response is passed through as it is.
        if (this.kind != 15) {
            ((ResultSink) this.value).resume(new FailureResult(th));
        } else {
            ((ResponseFuture) this.value).completeExceptionally(th);
        }
    }

    @Override
    public final void onResponse(PendingCall call, CallResponse response) {
        if (this.kind != 15) {
            call.getClass();
            ((ResultSink) this.value).resume(response);
        } else {
            ((ResponseFuture) this.value).complete(response);
        }
    }

    @Override
    public final int getFabWidth() {
        ExtendedFloatingActionButton extendedFloatingActionButton = (ExtendedFloatingActionButton) this.value;
        // The content width plus p0 and q0; for example, a measured width of 200 with padding 16
        // on each side, p0 of 12 and q0 of 56 gives 200 − 32 + 12 + 56 = 236.
        return extendedFloatingActionButton.getMeasuredWidth() - extendedFloatingActionButton.getPaddingStart() - extendedFloatingActionButton.getPaddingEnd() + extendedFloatingActionButton.p0 + extendedFloatingActionButton.q0;
    }

    @Override
    public final Context getThemedContext() {
        Activity activity = (Activity) this.value;
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null ? actionBar.getThemedContext() : activity;
    }

    @Override
    public final void prepareMenu(MenuModel menu) {
        MenuModelCallback callback = ((ActionMenuView) this.value).u;
        if (callback != null) {
            callback.prepareMenu(menu);
        }
    }

    @Override
    public final TaskHandle sendReports(Object obj) {
        AppSettings settings = (AppSettings) obj;
        CrashController controller = ((CrashReportTask) this.value).controller;
        // Null settings end the work early with a completed task holding null, so callers still
        // get a task to wait on.
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null);
            return TaskUtils.completed(null);
        }
        ReportFilter filter = CrashController.reportFilter;
        // The task finishes only when both the report flush and the upload on the background
        // executor are done.
        return TaskUtils.whenAll(Arrays.asList(new BackgroundTask[]{controller.flushReports(), controller.sessionUploader.uploadReports(null, (WorkerExecutor) controller.backgroundWorker.executor)}));
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams() {
        return new ViewGroup.LayoutParams(-2, -2);
    }

    /**
     * Lock-free update: reads the head, decides the replacement, and retries the compare-and-set
     * until no other thread has changed the head in between.
     */
    public final void addNode(StateNode node) {
        node.getClass();
        AtomicHead head = (AtomicHead) this.value;
        Object update;
        Object current;
        do {
            update = Sentinels.nullMarker;
            current = UnsafeAccess.unsafe.getObjectVolatile(head, AtomicHead.headOffset);
            if (current == update) {
                current = null;
            }
            StateNode existing = (StateNode) current;
            // The new node always replaces a ReplaceableNode or the initial state. An OrderedNode
            // is replaced only by a higher sequence: for example, a head at 3 loses to 5 but is
            // kept against 2. A FinalNode is always kept, and any other head throws StateError.
            if (existing instanceof ReplaceableNode ? false : !Equality.areEqual(existing, InitialState.instance)) {
                if (!(existing instanceof OrderedNode)) {
                    if (!(existing instanceof FinalNode)) {
                        throw new StateError((byte) 5);
                    }
                } else if (node.sequence > existing.sequence) {
                    existing = node;
                }
            } else {
                existing = node;
            }
            // Null is turned back into the sentinel before the compare-and-set, so that both the
            // expected value and the new value match how the slot stores them.
            if (current == null) {
                current = update;
            }
            if (existing != null) {
                update = existing;
            }
        } while (!head.compareAndSetHead(current, update));
    }

    public final void writeMessage(int i, Object obj, WireSchema schema) throws OutputException {
        ProtoMessage message = (ProtoMessage) obj;
        CodedOutput output = (CodedOutput) this.value;
        // Writes the field tag with wire type 2, which in protobuf marks a length-delimited field.
        output.writeTag(i, 2);
        // The size prefix has to be written before the body, because readers use it to know where
        // the nested message ends.
        output.writeUInt32NoTag(message.getSerializedSize(schema));
        schema.writeTo(message, this);
    }
}
