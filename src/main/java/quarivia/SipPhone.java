/*
 * Exposes a SIP phone facade whose public methods forward to a SipStack and the PhoneCore attached
 * to it, returning a fixed fallback value (false, -1, 0, null, an empty string or a short
 * sentence) while those objects are missing. initSipStack, startSipStack or the static getStack
 * create the stack on demand, attach a PhoneCore when none exists, record the calling thread's id
 * in it and copy it into the common field. A static field holds the current instance, shared by
 * getInstance and getStack, and each shutdown method clears it only if it still refers to the
 * instance being shut down. Many wrappers catch every Throwable and route it through logError,
 * which writes nothing until a PhoneCore exists. setPushNotifications holds the one substantial
 * piece of logic: it validates push settings, stores changed values in PhoneCore's static fields
 * and stack parameters, and may start the runtime.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Instances also share state through static fields of PhoneCore (stopping, chatState and the push
 * settings), so a second SipPhone reads and changes the same flags as the first.
 */
public class SipPhone
{
    /**
     * Null until initSipStack, startSipStack or the static getStack creates it; almost every
     * wrapper tests it first and returns its fallback when it is null.
     */
    public SipStack stack = null;
    /**
     * Normally the same object as stack.common after init or start; getCommon can instead fill it
     * with a PhoneCore attached to a null stack, and stop resets it to null while stack.common
     * stays set.
     */
    public PhoneCore common = null;
    /**
     * Most recently constructed or lazily created instance; the shutdown methods clear it only
     * while it still points at the instance being shut down, so a newer phone keeps its slot.
     */
    private static SipPhone phone = null;
    /**
     * Reused buffer for getLogs, created on first use and emptied at the start of each call.
     */
    StringBuilder logBuilder;

    /**
     * Registers the new object as the shared instance, replacing any earlier one, and clears
     * PhoneCore.stopping so a phone created after exit() does not start out with that flag set.
     */
    public SipPhone() {
        this.stack = null;
        this.common = null;
        SipPhone.phone = this;
        this.logBuilder = null;
        PhoneCore.stopping = false;
    }

    /**
     * Builds the stack and attaches a PhoneCore only when each is missing, so repeated calls keep
     * existing objects, but the calling thread's id is written into the PhoneCore on every call.
     * Any Throwable is logged at level 1 and reported as false, though logError writes nothing
     * when the failure happened before a PhoneCore existed.
     */
    public boolean initSipStack() {
        try {
            if (this.stack == null) {
                this.stack = new SipStack();
            }
            if (this.stack.common == null) {
                this.stack.common = new PhoneCore();
                this.stack.common.attach(this.stack);
            }
            this.stack.common.threadId = Thread.currentThread().getId();
            // Copies the stack's PhoneCore into the common field so the shutdown methods, which
            // pass this field to ApiTask, use the same object as the stack.
            this.common = this.stack.common;
            return true;
        }
        catch (Throwable exc) {
            this.logError(1, "SIPStack Init", exc);
            return false;
        }
    }

    /**
     * Performs the same setup as initSipStack and then calls API_Start; if API_Start throws, the
     * stack and PhoneCore created here stay in place, the error is logged at level 1 and false is
     * returned.
     */
    public boolean startSipStack() {
        try {
            if (this.stack == null) {
                this.stack = new SipStack();
            }
            if (this.stack.common == null) {
                this.stack.common = new PhoneCore();
                this.stack.common.attach(this.stack);
            }
            this.stack.common.threadId = Thread.currentThread().getId();
            this.common = this.stack.common;
            this.stack.API_Start();
            return true;
        }
        catch (Throwable exc) {
            this.logError(1, "SIPStack Start", exc);
            return false;
        }
    }

    /**
     * Unlike startSipStack this never creates anything: it returns false until a stack exists and
     * otherwise passes back the result of API_StartStack.
     */
    public boolean startStack() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_StartStack();
    }

    /**
     * Prefers stack.common when a stack exists, creating and attaching one there if needed;
     * without a stack it caches a PhoneCore in the common field, attached to the null stack. The
     * thread id is recorded only when a PhoneCore is created here. A PhoneCore built in the
     * no-stack branch is replaced in the common field if initSipStack later finds stack.common
     * empty and creates a new one.
     */
    public PhoneCore getCommon() {
        if (this.stack != null) {
            if (this.stack.common != null) {
                return this.stack.common;
            }
            this.stack.common = new PhoneCore();
            this.stack.common.threadId = Thread.currentThread().getId();
            this.stack.common.attach(this.stack);
            return this.stack.common;
        }
        else {
            if (this.common != null) {
                return this.common;
            }
            this.common = new PhoneCore();
            this.common.threadId = Thread.currentThread().getId();
            this.common.attach(this.stack);
            return this.common;
        }
    }

    /**
     * Returns the shared instance, constructing one when none is registered; the constructor
     * already stores the new object, so the assignment here writes the same reference again.
     */
    public static SipPhone getInstance() {
        if (SipPhone.phone != null) {
            return SipPhone.phone;
        }
        SipPhone.phone = new SipPhone();
        return SipPhone.phone;
    }

    /**
     * Static access to the shared instance's stack: null when no instance is registered or when
     * creating the stack throws. A missing stack is created and given a PhoneCore carrying the
     * current thread's id, mirroring initSipStack; an existing stack is returned as it is, without
     * touching its PhoneCore or thread id.
     */
    public static SipStack getStack() {
        try {
            if (SipPhone.phone == null) {
                return null;
            }
            if (SipPhone.phone.stack != null) {
                return SipPhone.phone.stack;
            }
            SipPhone.phone.stack = new SipStack();
            if (SipPhone.phone.stack.common == null) {
                SipPhone.phone.stack.common = new PhoneCore();
                SipPhone.phone.stack.common.attach(SipPhone.phone.stack);
            }
            SipPhone.phone.stack.common.threadId = Thread.currentThread().getId();
            SipPhone.phone.common = SipPhone.phone.stack.common;
            return SipPhone.phone.stack;
        }
        catch (Throwable exc) {
            return null;
        }
    }

    /**
     * Returns false without a stack; otherwise reports whatever API_ReStart returns. No try block,
     * so exceptions from the restart reach the caller.
     */
    public boolean restartStack() {
        this.checkReady();
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ReStart();
    }

    /**
     * Sets the static stopping flag first, then constructs an ApiTask with command code 11, the
     * current common field (which may be null) and this phone; the new task is not stored here.
     * Any Throwable is swallowed without logging, and the shared instance is cleared only when
     * construction returned normally.
     */
    public void exit() {
        try {
            PhoneCore.stopping = true;
            new ApiTask(this.common, 11, this);
            if (SipPhone.phone == this) {
                SipPhone.phone = null;
            }
        }
        catch (Throwable exc) {}
    }

    /**
     * Same pattern as exit but with command code 10 and without touching PhoneCore.stopping;
     * failures are swallowed silently.
     */
    public void terminate() {
        try {
            new ApiTask(this.common, 10, this);
            if (SipPhone.phone == this) {
                SipPhone.phone = null;
            }
        }
        catch (Throwable exc) {}
    }

    /**
     * Calls checkReady, then passes the unregister choice to API_Stop. After the stop returns, the
     * common field is cleared and the shared instance released, but stack and stack.common stay
     * set, so wrappers that test only those fields still forward to the stopped stack. If API_Stop
     * throws, neither field is cleared and nothing is logged.
     */
    public void stop(final boolean unregister) {
        try {
            this.checkReady();
            if (this.stack == null) {
                return;
            }
            this.stack.API_Stop(unregister);
            this.common = null;
            if (SipPhone.phone == this) {
                SipPhone.phone = null;
            }
        }
        catch (Throwable exc) {}
    }

    /**
     * Constructs an ApiTask with command code 12; otherwise identical to terminate, including the
     * silent catch.
     */
    public void dispose() {
        try {
            new ApiTask(this.common, 12, this);
            if (SipPhone.phone == this) {
                SipPhone.phone = null;
            }
        }
        catch (Throwable exc) {}
    }

    /**
     * Constructs an ApiTask with command code 13; otherwise identical to terminate, including the
     * silent catch.
     */
    public void release() {
        try {
            new ApiTask(this.common, 13, this);
            if (SipPhone.phone == this) {
                SipPhone.phone = null;
            }
        }
        catch (Throwable exc) {}
    }

    /**
     * Returns false both when no stack exists and when API_WaitFor throws; only the throw is
     * logged, at level 2.
     */
    public boolean waitFor() {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_WaitFor();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack WaitFor", exc);
            return false;
        }
    }

    /**
     * Timed variant that passes ms unchanged to the stack's overload, with the same fallbacks and
     * logging as waitFor().
     */
    public boolean waitFor(final int ms) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_WaitFor(ms);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack WaitFor", exc);
            return false;
        }
    }

    /**
     * Does nothing without a stack; failures are logged at level 2 and not rethrown, so the caller
     * gets no signal either way.
     */
    public void mightStop() {
        try {
            if (this.stack == null) {
                return;
            }
            this.stack.API_MightStop();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_MightStop", exc);
        }
    }

    /**
     * Nothing is saved, and nothing is reported, before a stack exists; exceptions from
     * SaveAllSettings are logged rather than rethrown.
     */
    public void saveSettings() {
        try {
            if (this.stack == null) {
                return;
            }
            this.stack.SaveAllSettings();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SaveSettings", exc);
        }
    }

    /**
     * Sends command code 14 to the PhoneCore's handleCommand; silently does nothing unless both
     * stack and stack.common exist, and has no try block, so failures propagate to the caller.
     */
    public void resetCommonState() {
        if (this.stack == null) {
            return;
        }
        if (this.stack.common == null) {
            return;
        }
        this.stack.common.handleCommand(14);
    }

    /**
     * Returns the literal Unknown instead of a version before the stack exists.
     */
    public String getVersion() {
        if (this.stack == null) {
            return "Unknown";
        }
        return this.stack.API_GetVersion();
    }

    /**
     * Fallback text is Not Initialized, the same text getStatusEx uses.
     */
    public String getStatus(final int line) {
        if (this.stack == null) {
            return "Not Initialized";
        }
        return this.stack.API_GetStatus(line);
    }

    /**
     * Numeric counterpart of getStatus; 0 is returned as the status id when there is no stack.
     */
    public int getStatusId(final int line) {
        if (this.stack == null) {
            return 0;
        }
        return this.stack.API_GetStatusId(line);
    }

    /**
     * The two-argument form reaches the API_GetStatus(line, detail) overload.
     */
    public String getStatusEx(final int line, final int detail) {
        if (this.stack == null) {
            return "Not Initialized";
        }
        return this.stack.API_GetStatus(line, detail);
    }

    /**
     * The voiceRecord methods differ only in which API_VoiceRecord overload they reach; each
     * returns false without a stack and lets exceptions propagate.
     */
    public boolean voiceRecord(final int line, final int action, final String file) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord(line, action, file);
    }

    /**
     * maxSeconds is passed as the fourth argument to the stack.
     */
    public boolean voiceRecordEx(final int line, final int action, final String file, final int maxSeconds) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord(line, action, file, maxSeconds);
    }

    /**
     * Line and action only, with no file name.
     */
    public boolean voiceRecordLine(final int line, final int action) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord(line, action);
    }

    /**
     * Action only, leaving the line choice to the stack.
     */
    public boolean voiceRecordOne(final int action) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord(action);
    }

    /**
     * File name only.
     */
    public boolean voiceRecordFile(final String file) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord(file);
    }

    /**
     * No arguments at all.
     */
    public boolean voiceRecordStart() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VoiceRecord();
    }

    /**
     * Takes a precomputed MD5 value in place of a password and forwards it with authUser; the
     * stack's result is returned as is.
     */
    public boolean setCredentialsMd5(final String server, final String user, final String md5, final String authUser) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetCredentialsMD5(server, user, md5, authUser);
    }

    /**
     * Three-value form; setCredentialsEx adds authUser and displayName through a different
     * API_SetCredentials overload.
     */
    public boolean setCredentials(final String server, final String user, final String password) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetCredentials(server, user, password);
    }

    public boolean setCredentialsEx(final String server, final String user, final String password, final String authUser, final String displayName) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetCredentials(server, user, password, authUser, displayName);
    }

    /**
     * Calls the no-argument overload, leaving the choice of credentials to the stack.
     */
    public boolean setCredentialsDefault() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetCredentials();
    }

    /**
     * Registers by account identifier string rather than by server and user.
     */
    public boolean registerEx(final String account) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_RegisterEx(account);
    }

    /**
     * Forwards empty strings for authUser and displayName, so it behaves as registerFull(server,
     * user, password, "", "", wait).
     */
    public boolean register(final String server, final String user, final String password, final boolean wait) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Register(server, user, password, "", "", wait);
    }

    public boolean registerFull(final String server, final String user, final String password, final String authUser, final String displayName, final boolean wait) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Register(server, user, password, authUser, displayName, wait);
    }

    /**
     * No-argument API_Register; setPushNotifications calls this same stack method when it starts
     * the runtime directly.
     */
    public boolean registerDefault() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Register();
    }

    /**
     * Unregisters account 0 and behaves exactly as unregister(0), including the level-2 logging
     * and false result on failure.
     */
    public boolean unregister() {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Unregister(0);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Unregister", exc);
            return false;
        }
    }

    /**
     * Account index goes straight to API_Unregister; any Throwable is logged and turned into
     * false.
     */
    public boolean unregister(final int account) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Unregister(account);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Unregister", exc);
            return false;
        }
    }

    /**
     * Returns nothing, so the caller cannot tell a missing stack from a completed check.
     */
    public void checkConnection() {
        try {
            if (this.stack == null) {
                return;
            }
            this.stack.API_CheckConnection();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_CheckConnection", exc);
        }
    }

    /**
     * False without a stack or when the keep-alive throws; the throw is logged at level 2.
     */
    public boolean httpKeepAlive() {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_HTTPKeepAlive();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack HTTPKeepAlive", exc);
            return false;
        }
    }

    /**
     * stopRing and startRing take the line index and return the stack's result, false without a
     * stack.
     */
    public boolean stopRing(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_StopRing(line);
    }

    public boolean startRing(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_StartRing(line);
    }

    /**
     * The target string goes to the stack unchanged.
     */
    public boolean natKeepAlive(final String target) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_NATKeepAlive(target);
    }

    /**
     * headers is passed through unchanged together with the target.
     */
    public boolean capabilityRequest(final String target, final String headers) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_CapabilityRequest(target, headers);
    }

    /**
     * No-argument overload of the capability request.
     */
    public boolean capabilityRequestDefault() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_CapabilityRequest();
    }

    /**
     * Returns the empty string both without a stack and on failure, so callers cannot tell those
     * cases from an empty call id returned by the stack.
     */
    public String lineToCallId(final int line) {
        try {
            if (this.stack == null) {
                return "";
            }
            return this.stack.LineToCallID(line);
        }
        catch (Throwable exc) {
            this.logError(2, "API_LineToCallID", exc);
            return "";
        }
    }

    /**
     * Returns -1 when there is no stack or the lookup throws, the same sentinel getLine uses.
     */
    public int callIdToLine(final String callId) {
        try {
            if (this.stack == null) {
                return -1;
            }
            return this.stack.CallIDToLine(callId);
        }
        catch (Throwable exc) {
            this.logError(2, "API_CallIDToLine", exc);
            return -1;
        }
    }

    /**
     * Empty string without a stack or on failure, like lineToCallId.
     */
    public String nextCallId(final String callId) {
        try {
            if (this.stack == null) {
                return "";
            }
            return this.stack.API_NextCallID(callId);
        }
        catch (Throwable exc) {
            this.logError(2, "API_NextCallID", exc);
            return "";
        }
    }

    /**
     * Selects the active line by index; setLineEx takes a string selector instead.
     */
    public boolean setLine(final int line) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_SetLine(line);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SetLine", exc);
            return false;
        }
    }

    public boolean setLineEx(final String which) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_SetLineEx(which);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SetLineEx", exc);
            return false;
        }
    }

    /**
     * Needs both stack and PhoneCore; -1 otherwise. No try block here.
     */
    public int getLine() {
        if (this.stack == null || this.stack.common == null) {
            return -1;
        }
        return this.stack.API_GetLine();
    }

    /**
     * All three guarded call variants log failures under the same tag, SIPStack Call, at level 2.
     */
    public boolean call(final int line, final String target) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Call(line, target);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Call", exc);
            return false;
        }
    }

    /**
     * The first parameter here is an account, passed first to the three-argument API_Call
     * overload, with the line last.
     */
    public boolean callWithLine(final int account, final String target, final int line) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Call(account, target, line);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Call", exc);
            return false;
        }
    }

    /**
     * Reaches the same two-argument API_Call as call(line, target).
     */
    public boolean callWithFlag(final int line, final String target, final boolean b) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Call(line, target);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Call", exc);
            return false;
        }
    }

    /**
     * No try block, so exceptions from API_CallEx reach the caller, unlike call; timeout is
     * forwarded unchanged.
     */
    public boolean callEx(final int line, final String target, final int timeout) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_CallEx(line, target, timeout);
    }

    private boolean checkLegacy(final String s) {
        return this.validate(s, "");
    }

    private boolean validate(final String s, final String s2) {
        return false;
    }

    public boolean checkReady() {
        return false;
    }

    /**
     * mode and payload are forwarded unchanged with the line.
     */
    public boolean addVideo(final int line, final int mode, final int payload) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_AddVideo(line, mode, payload);
    }

    /**
     * The private video helpers below guard only on the stack and return false, an empty string or
     * nothing when it is missing.
     */
    private void videoAccept(final int line, final int mode, final boolean accept) {
        if (this.stack == null) {
            return;
        }
        this.stack.API_VideoAccept(line, mode, accept);
    }

    private boolean isVideoDisplayAccepted() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_VideoDisplayAccept();
    }

    private String getVideoCodec() {
        if (this.stack == null) {
            return "";
        }
        return this.stack.API_VideoGetCodec();
    }

    private String getVideoContainer() {
        if (this.stack == null) {
            return "";
        }
        return this.stack.API_VideoGetCointainer();
    }

    /**
     * Reads streamType straight from the PhoneCore instead of calling the stack, so it needs both
     * objects and reports 0 otherwise.
     */
    private int getStreamType() {
        if (this.stack == null || this.stack.common == null) {
            return 0;
        }
        return this.stack.common.streamType;
    }

    /**
     * Without a stack the payload type falls back to 126.
     */
    private int getVideoPayload() {
        if (this.stack == null) {
            return 126;
        }
        return this.stack.API_VideoGetPayload();
    }

    private boolean stopVideo(final int line, final int how) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_StopVideo(line, how);
    }

    private String getVideoRtpAddress() {
        if (this.stack == null) {
            return "";
        }
        return this.stack.API_GetVideoRTPAddrForPlayback();
    }

    /**
     * len is forwarded with the array; no bounds check is made here.
     */
    private boolean sendVideoRtp(final int line, final byte[] array, final int len) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SendVideoRTP(line, array, len);
    }

    /**
     * Returns null, not an empty array, when stack or PhoneCore is missing.
     */
    public byte[] getMedia(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return null;
        }
        return this.stack.API_GetMedia(line);
    }

    /**
     * Same as getMedia(0).
     */
    public byte[] getMediaDefault() {
        if (this.stack == null || this.stack.common == null) {
            return null;
        }
        return this.stack.API_GetMedia(0);
    }

    /**
     * The if/return pair yields exactly the stack's boolean result; false also covers the no-stack
     * case.
     */
    public boolean accept(final int line) {
        if (this.stack == null) {
            return false;
        }
        if (!this.stack.API_Accept(line)) {
            return false;
        }
        return true;
    }

    /**
     * Same shape as accept but through API_AcceptStrict.
     */
    public boolean acceptStrict(final int line) {
        if (this.stack == null) {
            return false;
        }
        if (!this.stack.API_AcceptStrict(line)) {
            return false;
        }
        return true;
    }

    /**
     * Same shape as accept, through API_Reject.
     */
    public boolean reject(final int line) {
        if (this.stack == null) {
            return false;
        }
        if (!this.stack.API_Reject(line)) {
            return false;
        }
        return true;
    }

    /**
     * Passes a reason string along with the line.
     */
    public boolean rejectEx(final int line, final String reason) {
        if (this.stack == null) {
            return false;
        }
        if (!this.stack.API_RejectEx(line, reason)) {
            return false;
        }
        return true;
    }

    /**
     * The parameterless hangup leaves the choice of line to the stack; failures are logged at
     * level 2.
     */
    public boolean hangup() {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Hangup();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }

    /**
     * Line-specific hangup with the same logging tag.
     */
    public boolean hangup(final int line) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Hangup(line);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }

    /**
     * Adds a reason string to the line-specific hangup.
     */
    public boolean hangupEx(final int line, final String reason) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_Hangup(line, reason);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }

    /**
     * No try block; exceptions from the transfer reach the caller.
     */
    public boolean transfer(final int line, final String target) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Transfer(line, target);
    }

    /**
     * Takes only a number; the ConfEx wrappers below add the line, an add flag and an optional new
     * line index.
     */
    public boolean conf(final String number) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Conf(number);
    }

    /**
     * Adds number to the conference on line with add fixed to true and newLine -1.
     */
    public boolean confAddNumber(final int line, final String number) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ConfEx(line, number, true, -1);
    }

    /**
     * Adds the existing line by passing an empty number, again with add true and newLine -1.
     */
    public boolean confAddLine(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ConfEx(line, "", true, -1);
    }

    /**
     * Caller chooses add; newLine is fixed at -1.
     */
    public boolean confEx(final int line, final String number, final boolean add) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ConfEx(line, number, add, -1);
    }

    /**
     * Every ConfEx argument comes from the caller.
     */
    public boolean confExFull(final int line, final String number, final boolean add, final int newLine) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ConfEx(line, number, add, newLine);
    }

    /**
     * what selects the target of the mute and is passed unchanged.
     */
    public boolean muteEx(final int line, final boolean on, final int what) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_MuteEx(line, on, what);
    }

    /**
     * Two-argument form reaching API_Mute.
     */
    public boolean mute(final int line, final boolean on) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Mute(line, on);
    }

    /**
     * Forwards exactly as muteEx does.
     */
    public boolean muteWithLine(final int line, final boolean on, final int what) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_MuteEx(line, on, what);
    }

    /**
     * Returns -1 when no stack exists; otherwise the stack's int result.
     */
    public int isMuted(final int line) {
        if (this.stack == null) {
            return -1;
        }
        return this.stack.API_IsMuted(line);
    }

    /**
     * Returns -1 when no stack exists; otherwise the stack's int result.
     */
    public int isOnHold(final int line) {
        if (this.stack == null) {
            return -1;
        }
        return this.stack.API_IsOnHold(line);
    }

    public boolean ignore(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Ignore(line);
    }

    public boolean forward(final int line, final String target) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Forward(line, target);
    }

    /**
     * on chooses between holding and releasing; holdChange takes only the line.
     */
    public boolean hold(final int line, final boolean on) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Hold(line, on);
    }

    public boolean holdChange(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_HoldChange(line);
    }

    /**
     * Digits are passed as one string.
     */
    public boolean dtmf(final int line, final String digits) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Dtmf(line, digits);
    }

    public boolean info(final int line, final String text) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_Info(line, text);
    }

    /**
     * Text and target go to the stack together with the line.
     */
    public boolean sendUssd(final int line, final String text, final String target) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SendUSSD(line, text, target);
    }

    /**
     * lastChatTime is reset to 0 before the chatState test, so the reset happens even when sending
     * is refused. Messages go out only while PhoneCore.chatState is neither 0 nor 2: state 1
     * sends, states 0 and 2 return false without contacting the stack.
     */
    public boolean sendChat(final String target, final String text) {
        if (this.stack == null) {
            return false;
        }
        if (this.stack.common != null) {
            this.stack.common.lastChatTime = 0L;
        }
        if (PhoneCore.chatState != 0 && PhoneCore.chatState != 2) {
            return this.stack.API_SendChat(target, text);
        }
        return false;
    }

    /**
     * Same gate and reset as sendChat, with an explicit line.
     */
    public boolean sendChatEx(final int line, final String target, final String text) {
        if (this.stack == null) {
            return false;
        }
        if (this.stack.common != null) {
            this.stack.common.lastChatTime = 0L;
        }
        if (PhoneCore.chatState != 0 && PhoneCore.chatState != 2) {
            return this.stack.API_SendChat(line, target, text);
        }
        return false;
    }

    /**
     * Same gate and reset; contentType and kind reach the five-argument overload.
     */
    public boolean sendChatFull(final int line, final String target, final String text, final String contentType, final int kind) {
        if (this.stack == null) {
            return false;
        }
        if (this.stack.common != null) {
            this.stack.common.lastChatTime = 0L;
        }
        if (PhoneCore.chatState != 0 && PhoneCore.chatState != 2) {
            return this.stack.API_SendChat(line, target, text, contentType, kind);
        }
        return false;
    }

    /**
     * Same gate and reset; contentType reaches the four-argument overload.
     */
    public boolean sendChatTriple(final int line, final String target, final String text, final String contentType) {
        if (this.stack == null) {
            return false;
        }
        if (this.stack.common != null) {
            this.stack.common.lastChatTime = 0L;
        }
        if (PhoneCore.chatState != 0 && PhoneCore.chatState != 2) {
            return this.stack.API_SendChat(line, target, text, contentType);
        }
        return false;
    }

    /**
     * SMS sending has no chatState gate and leaves lastChatTime alone, unlike the chat methods.
     */
    public boolean sendSms(final int line, final String number, final String text) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SendSMS(line, number, text);
    }

    /**
     * contentType and flags are forwarded unchanged.
     */
    public boolean sendSmsEx(final int line, final String number, final String text, final String contentType, final int flags) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SendSMS(line, number, text, contentType, flags);
    }

    public boolean sendComposing(final int line, final String target) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SendChatIsComposing(line, target);
    }

    /**
     * Volume in and out each take a single value; setVolume and setVolumeEx add a device and a
     * line.
     */
    public boolean setVolumeIn(final int volume) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetVolumeIn(volume);
    }

    public boolean setVolumeOut(final int volume) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetVolumeOut(volume);
    }

    public boolean setVolume(final int device, final int volume) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetVolume(device, volume);
    }

    public boolean setVolumeEx(final int device, final int volume, final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetVolume(device, volume, line);
    }

    /**
     * Returns -1 when no stack exists.
     */
    public int getVolume(final int device) {
        if (this.stack == null) {
            return -1;
        }
        return this.stack.API_GetVolume(device);
    }

    /**
     * Per-line volume read; -1 without a stack.
     */
    public int getVolumeEx(final int device, final int line) {
        if (this.stack == null) {
            return -1;
        }
        return this.stack.API_GetVolume(device, line);
    }

    /**
     * Sets the PhoneCore's logLevel field first and then calls applyLogLevel; returns true once
     * both steps finish, with no result taken from the apply step.
     */
    public boolean setDebugLevel(final int logLevel) {
        if (this.stack == null) {
            return false;
        }
        this.stack.common.logLevel = logLevel;
        this.stack.common.applyLogLevel();
        return true;
    }

    /**
     * Queries the stack's main thread directly; false when it has not been created or when the
     * query throws.
     */
    public boolean hasCallInProgress() {
        try {
            if (this.stack == null || this.stack.mainthread == null) {
                return false;
            }
            return this.stack.mainthread.hasCallInProgress();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack HasCallInProgress", exc);
            return false;
        }
    }

    /**
     * Same guard and logging as hasCallInProgress, for the speaking state.
     */
    public boolean hasCallInSpeaking() {
        try {
            if (this.stack == null || this.stack.mainthread == null) {
                return false;
            }
            return this.stack.mainthread.hasCallInSpeaking();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack HasCallInSpeaking", exc);
            return false;
        }
    }

    /**
     * Guards on mainthread but asks the stack through API_IsInCall; 0 is returned without a main
     * thread or on failure.
     */
    public int getCallState() {
        try {
            if (this.stack == null || this.stack.mainthread == null) {
                return 0;
            }
            return this.stack.API_IsInCall();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack IsInCall", exc);
            return 0;
        }
    }

    /**
     * Needs both stack and PhoneCore; false otherwise.
     */
    public boolean isSpeaking() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_IsSpeaking();
    }

    /**
     * Count comes from the main thread; 0 without one or on failure.
     */
    public int getConnectedCallCount() {
        try {
            if (this.stack == null || this.stack.mainthread == null) {
                return 0;
            }
            return this.stack.mainthread.getConnectedCallCount();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack GetCurrentConnectedCallCount", exc);
            return 0;
        }
    }

    /**
     * Passes fixed arguments 10 and true along with on to PhoneCore.setIdle.
     */
    public boolean setIdle(final boolean on) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return false;
            }
            return this.stack.common.setIdle(on, 10, true);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SetIdle", exc);
            return false;
        }
    }

    /**
     * False when stack or PhoneCore is missing or the query throws.
     */
    public boolean isIdle() {
        try {
            if (this.stack == null || this.stack.common == null) {
                return false;
            }
            return this.stack.common.isIdle();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack IsIdle", exc);
            return false;
        }
    }

    /**
     * Goes through the stack, while getOnlineState reads the PhoneCore.
     */
    public boolean isOnline() {
        try {
            if (this.stack == null || this.stack.common == null) {
                return false;
            }
            return this.stack.API_IsOnline();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack IsOnline", exc);
            return false;
        }
    }

    /**
     * Reports 1 when stack or PhoneCore is missing or the call throws; errors share the IsOnline
     * log tag with isOnline.
     */
    public int getOnlineState() {
        try {
            if (this.stack == null || this.stack.common == null) {
                return 1;
            }
            return this.stack.common.getOnlineState();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack IsOnline", exc);
            return 1;
        }
    }

    /**
     * Answers true when no stack exists or the query throws.
     */
    public boolean needRatingRequest() {
        try {
            if (this.stack == null) {
                return true;
            }
            return this.stack.API_NeedRatingRequest();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack NeedRatingRequest", exc);
            return true;
        }
    }

    /**
     * failedOnly is forwarded unchanged; empty string without stack or PhoneCore.
     */
    public String getRegFailReason(final boolean failedOnly) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetRegFailReason(failedOnly);
    }

    /**
     * Returns -1 without a stack; the String variant below returns a fixed sentence instead.
     */
    public int getAccountRegState(final String server, final String user, final String password, final String authUser, final boolean register, final boolean wait) {
        if (this.stack == null) {
            return -1;
        }
        return this.stack.API_GetAccountRegState(server, user, password, authUser, register, wait);
    }

    public String getAccountRegStateString(final String server, final String user, final String password, final String authUser, final boolean register, final boolean wait) {
        if (this.stack == null) {
            return "SIP stack not initialized";
        }
        return this.stack.API_GetAccountRegStateString(server, user, password, authUser, register, wait);
    }

    /**
     * Same fixed sentence as getAccountRegStateString when no stack exists.
     */
    public String getGlobalStatus() {
        if (this.stack == null) {
            return "SIP stack not initialized";
        }
        return this.stack.API_GetGlobalStatus();
    }

    public boolean isPeerVendorClient(final int line) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_PeerIsVendorClient(line);
    }

    public boolean isServerVendorServer() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ServerIsVendorServer();
    }

    /**
     * Converts a reason code string into text through the stack; empty without stack or PhoneCore.
     */
    public String getDiscReasonText(final String reason) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetDiscReasonText(reason);
    }

    /**
     * 0 without a stack or on failure.
     */
    public int shouldReset() {
        try {
            if (this.stack == null) {
                return 0;
            }
            return this.stack.API_ShouldReset();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack ShouldReset", exc);
            return 0;
        }
    }

    /**
     * Fallbacks differ by case: true when no stack exists, false when the query throws.
     */
    public boolean shouldResetBeforeCall() {
        try {
            if (this.stack == null) {
                return true;
            }
            return this.stack.API_ShouldResetBeforeCall();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack ShouldResetBeforeCall", exc);
            return false;
        }
    }

    /**
     * True when bluetoothState is 8 or higher; isBluetoothMode applies the identical test.
     */
    public boolean isBluetoothActive() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        if (this.stack.common.bluetoothState >= 8) {
            return true;
        }
        return false;
    }

    public boolean isBluetoothMode() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        if (this.stack.common.bluetoothState >= 8) {
            return true;
        }
        return false;
    }

    /**
     * Fixes four of the nine API_PlaySound arguments: 0 and false after file, then an empty string
     * and false at the end; local, toPeer and times fill the middle slots in that order.
     */
    public boolean playSound(final int line, final String file, final boolean local, final boolean toPeer, final int times) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_PlaySound(line, file, 0, false, local, toPeer, times, "", false);
    }

    /**
     * The stream is handed to the stack as given; false without stack or PhoneCore.
     */
    public boolean streamSoundStream(final int line, final int mode, final InputStream inputStream) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_StreamSoundStream(line, mode, inputStream);
    }

    /**
     * len is forwarded with the buffer unchanged.
     */
    public boolean streamSoundBuff(final int line, final int mode, final byte[] array, final int len) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_StreamSoundBuff(line, mode, array, len);
    }

    public boolean streamPlaceholder(final int n, final int n2, final int n3) {
        if (this.stack == null) {
            return false;
        }
        return false;
    }

    public boolean placeholderCheck(final String s) {
        if (this.stack == null) {
            return false;
        }
        return false;
    }

    public boolean placeholderSet(final String s, final boolean b) {
        if (this.stack == null) {
            return false;
        }
        return false;
    }

    /**
     * Enabling sets bluetoothState to 8 unless it is already 10, which is kept; disabling drops
     * any state of 8 or more to 4 and leaves lower states alone. For example state 3 with on false
     * stays 3, while state 10 with on false becomes 4. The call is logged at level 5 before the
     * change.
     */
    public void setBluetooth(final boolean on) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return;
            }
            this.stack.common.log(5, "EVENT,apicall SetBluetooth " + (on ? "true" : "false"));
            if (on) {
                if (this.stack.common.bluetoothState != 10) {
                    this.stack.common.bluetoothState = 8;
                }
            }
            else if (this.stack.common.bluetoothState >= 8) {
                this.stack.common.bluetoothState = 4;
            }
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SetBluetooth", exc);
        }
    }

    /**
     * True only when PhoneCore.lineCount exceeds 1.
     */
    public boolean hasMultipleLines() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        if (this.stack.common.lineCount > 1) {
            return true;
        }
        return false;
    }

    /**
     * Needs both stack and PhoneCore; failures are logged at level 2 and reported as false.
     */
    public boolean setSpeakerMode(final boolean on) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return false;
            }
            return this.stack.API_SetSpeakerMode(on);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack SetSpeakerMode", exc);
            return false;
        }
    }

    /**
     * Empty string without a stack or on failure.
     */
    public String getIncomingDisplay(final int line) {
        try {
            if (this.stack == null) {
                return "";
            }
            return this.stack.API_GetIncomingDisplay(line);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack GetIncomingDisplay", exc);
            return "";
        }
    }

    /**
     * Hands the SSLContext to the stack as given; false without a stack or on failure.
     */
    public boolean setSslContext(final SSLContext sslContext) {
        try {
            if (this.stack == null) {
                return false;
            }
            return this.stack.API_SetSSLContext(sslContext);
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_SetSSLContext", exc);
            return false;
        }
    }

    /**
     * Drains the PhoneCore's pending log list into one string and empties it. Nothing is read
     * unless logCount is at least 1 and the list is non-null and non-empty. Each entry is followed
     * by a newline, including the last: entries a and b give "a\nb\n". toString copies the buffer,
     * so reusing the builder later does not alter strings already returned.
     */
    public String getLogs() {
        try {
            if (this.stack == null || this.stack.common == null || this.stack.common.logCount < 1 || this.stack.common.logList == null) {
                return "";
            }
            if (this.stack.common.logList.size() <= 0) {
                return "";
            }
            if (this.logBuilder == null) {
                this.logBuilder = new StringBuilder();
            }
            // Discards text left over from the previous call before appending.
            this.logBuilder.setLength(0);
            // drain the pending log lines into one newline-separated string
            synchronized (this.stack.common.logList) {
                // Holding the list's monitor across both the copy and the clear keeps any other
                // code synchronized on the same list from adding an entry between them that would
                // be dropped unread.
                for (int i = 0; i < this.stack.common.logList.size(); ++i) {
                    this.logBuilder.append(this.stack.common.logList.get(i));
                    this.logBuilder.append('\n');
                }
                this.stack.common.logList.clear();
            }
            return this.logBuilder.toString();
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack GetLogs", exc);
            return "";
        }
    }

    /**
     * Routes exceptions to PhoneCore.logException with the caller's level and a location tag; does
     * nothing before a PhoneCore exists and swallows any error raised while logging, so callers
     * always reach their fallback return.
     */
    private void logError(final int level, final String where, final Throwable t) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return;
            }
            this.stack.common.logException(level, where, t);
        }
        catch (Throwable t2) {}
    }

    /**
     * The listener is passed to the stack as given; false without stack or PhoneCore.
     */
    public boolean setNotificationListener(final SIPNotificationListener notificationListener) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetNotificationListener(notificationListener);
    }

    /**
     * Returns null instead of a notification without stack or PhoneCore.
     */
    public SIPNotification getNotification() {
        if (this.stack == null || this.stack.common == null) {
            return null;
        }
        return this.stack.API_GetNotification();
    }

    /**
     * pollSync and pollSyncDefault both pass true to API_PollSync, so they behave the same.
     */
    public String pollSync() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_PollSync(true);
    }

    public String pollSyncDefault() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_PollSync(true);
    }

    /**
     * poll, pollDefault and pollAsync all call API_Poll(true) and share the empty-string fallback.
     */
    public String poll() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_Poll(true);
    }

    public String pollDefault() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_Poll(true);
    }

    public String pollAsync() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_Poll(true);
    }

    /**
     * Parses one notification line through the stack; null without stack or PhoneCore.
     */
    public SIPNotification parseNotification(final String line) {
        if (this.stack == null || this.stack.common == null) {
            return null;
        }
        return this.stack.API_ParseNotification(line);
    }

    public String getAddress() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetAddress();
    }

    public String getLastRecFileName() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLastRecFileName();
    }

    public boolean test() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_Test();
    }

    /**
     * Fallback text is Not started rather than an empty string.
     */
    public String testEcho(final String text) {
        if (this.stack == null || this.stack.common == null) {
            return "Not started";
        }
        return this.stack.API_TestEcho(text);
    }

    /**
     * Takes one text block and needs a PhoneCore; the single-value setParameter overloads below
     * check only the stack.
     */
    public boolean setParameters(final String text) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetParameters(text);
    }

    /**
     * String, int, long and boolean values each reach the matching API_SetParameter overload
     * through overload resolution on the declared parameter type.
     */
    public boolean setParameter(final String name, final String value) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetParameter(name, value);
    }

    public boolean setParameterInt(final String name, final int value) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetParameter(name, value);
    }

    public boolean setParameterLong(final String name, final long value) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetParameter(name, value);
    }

    public boolean setParameterBool(final String name, final boolean value) {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_SetParameter(name, value);
    }

    /**
     * mode is forwarded unchanged; needs both stack and PhoneCore.
     */
    public boolean setLineParameter(final int line, final String name, final String value, final int mode) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetLineParameter(line, name, value, mode);
    }

    /**
     * Empty string without stack or PhoneCore.
     */
    public String getLineParameter(final int line, final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLineParameter(line, name);
    }

    public String getParameter(final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetParameter(name);
    }

    public boolean setSsid(final String ssid) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetSSID(ssid);
    }

    /**
     * level is forwarded unchanged to API_DelSettings.
     */
    public boolean delSettings(final int level) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_DelSettings(level);
    }

    public String getConfigHash() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetConfigHash();
    }

    /**
     * -1 when stack or PhoneCore is missing.
     */
    public int isEncrypted() {
        if (this.stack == null || this.stack.common == null) {
            return -1;
        }
        return this.stack.API_IsEncrypted();
    }

    /**
     * Directory getters return the empty string until both stack and PhoneCore exist.
     */
    public String getBindir() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetBindir();
    }

    public String getWorkdir() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetWorkdir();
    }

    public String getAltWorkdir() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetAltWorkdir();
    }

    public String getLogPath() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLogPath();
    }

    /**
     * The three recorded-file operations return false until both stack and PhoneCore exist.
     */
    public boolean recFilesDel() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_RecFiles_Del();
    }

    public boolean recFilesClear() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_RecFiles_Clear();
    }

    public boolean recFilesUpload() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_RecFiles_Upload();
    }

    /**
     * No-argument form leaves the line to the stack; getVadEx names it.
     */
    public String getVad() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_VAD();
    }

    public String getVadEx(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_VAD(line);
    }

    public String getRtpStat(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_RTPStat(line);
    }

    /**
     * isRegistered, isRegisteredFlag and getRegisteredEx reach three distinct stack methods; the
     * int form falls back to 0.
     */
    public boolean isRegistered() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_IsRegistered();
    }

    public boolean isRegisteredFlag() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_Registered();
    }

    public int getRegisteredEx() {
        if (this.stack == null || this.stack.common == null) {
            return 0;
        }
        return this.stack.API_IsRegisteredEx();
    }

    /**
     * The three save methods return false until both stack and PhoneCore exist and pass name and
     * content unchanged.
     */
    public boolean saveFile(final String name, final String content) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SaveFile(name, content);
    }

    public boolean saveFileRaw(final String name, final String content) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SaveFileRaw(name, content);
    }

    public boolean saveFileRemote(final String name, final String content) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SaveFileRemote(name, content);
    }

    /**
     * loadFile returns the content or an empty string; loadFileRemote returns only a boolean and
     * loadFileRemoteSync returns text.
     */
    public String loadFile(final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_LoadFile(name);
    }

    public boolean loadFileRemote(final String name) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_LoadFileRemote(name);
    }

    public String loadFileRemoteSync(final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_LoadFileRemoteSync(name);
    }

    /**
     * httpGet and httpRequest return response text, empty without stack or PhoneCore; httpPost and
     * httpRequestAsync return only a boolean.
     */
    public String httpGet(final String url) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_HTTPGet(url);
    }

    public boolean httpPost(final String url, final String body) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_HTTPPost(url, body);
    }

    public String httpRequest(final String url, final String body) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_HTTPReq(url, body);
    }

    public boolean httpRequestAsync(final String url, final String body) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_HTTPReqAsync(url, body);
    }

    /**
     * Checks only the stack, so credentials can be cleared before a PhoneCore is attached.
     */
    public boolean clearCredentials() {
        if (this.stack == null) {
            return false;
        }
        return this.stack.API_ClearCredentials();
    }

    /**
     * The shorter sendSipMessage variants below fill missing body, headers and target with empty
     * strings.
     */
    public boolean sendSipMessage(final int line, final String method, final String target, final String body, final String headers) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SendSIPMessage(line, method, target, body, headers);
    }

    public boolean sendSipMessageEx(final int line, final String method, final String target, final String body) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SendSIPMessage(line, method, target, body, "");
    }

    public boolean sendSipMessageTwo(final int line, final String method, final String target) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SendSIPMessage(line, method, target, "", "");
    }

    public boolean sendSipMessageSimple(final int line, final String method) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SendSIPMessage(line, method, "", "", "");
    }

    /**
     * Sends a raw text message through the stack.
     */
    public boolean sendSip(final String text) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SendSIP(text);
    }

    public String getSipHeader(final int line, final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetSIPHeader(line, name);
    }

    public String getSdpField(final int line, final String name) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetSDPField(line, name);
    }

    /**
     * out and index are forwarded unchanged to select the message.
     */
    public String getSipMessage(final int line, final int out, final int index) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetSIPMessage(line, out, index);
    }

    public boolean setSipHeader(final int line, final String headers) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetSIPHeader(line, headers);
    }

    /**
     * mode is forwarded unchanged with the field.
     */
    public boolean setSdpField(final int line, final String field, final int mode) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetSDPField(line, field, mode);
    }

    public boolean rtpHeaderExtension(final int line, final int profile, final int value) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_RTPHeaderExtension(line, profile, value);
    }

    /**
     * Takes the extension value as a hex string instead of an int.
     */
    public boolean rtpHeaderExtensionStr(final int line, final int profile, final String hex) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_RTPHeaderExtension(line, profile, hex);
    }

    public boolean ed137Ptt(final int line, final int on, final int pttId) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_ED137PTT(line, on, pttId);
    }

    /**
     * Passes -1 as pttId.
     */
    public boolean ed137PttDefault(final int line, final int on) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_ED137PTT(line, on, -1);
    }

    /**
     * mode is forwarded unchanged with the UUI string.
     */
    public boolean setUui(final int line, final String uui, final int mode) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetUUI(line, uui, mode);
    }

    /**
     * -1 without stack or PhoneCore.
     */
    public int getLineStatus(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return -1;
        }
        return this.stack.API_GetLineStatus(line);
    }

    public String getLineStatusText(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLineStatusText(line);
    }

    public String getLastCallDetails() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLastCallDetails();
    }

    /**
     * withName is forwarded unchanged; empty string without stack or PhoneCore.
     */
    public String getMySipUri(final boolean withName) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetMySIPURI(withName);
    }

    public String getProfileStatusText(final String profile) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetProfileStatusText(profile);
    }

    public boolean isIncomingVideo() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_IsIncomingVideo();
    }

    public String getLastRecInvite() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLastRecInvite();
    }

    public String getLastSentInvite() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLastSentInvite();
    }

    public String getLastRecSipMessage(final String what) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLastRecSIPMessage(what);
    }

    /**
     * Without a level the choice is left to the stack's one-argument overload.
     */
    public boolean addLog(final String text) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_AddLog(text);
    }

    /**
     * Explicit level form of addLog.
     */
    public boolean addLogLevel(final int level, final String text) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_AddLog(level, text);
    }

    /**
     * Contact list, presence and BLF wrappers all return false or an empty string until both stack
     * and PhoneCore exist.
     */
    public boolean pushContactlist(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_PushContactlist(list);
    }

    public String getPresenceStatus() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetPresenceStatus();
    }

    public boolean setPresenceStatus(final String status) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetPresenceStatus(status);
    }

    public boolean checkPresence(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_CheckPresence(list);
    }

    public boolean checkBlf(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_CheckBLF(list);
    }

    public boolean disableBlf(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_DisableBLF(list);
    }

    public boolean unsubscribe() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_Unsubscribe();
    }

    public boolean newUser(final String user) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_NewUser(user);
    }

    /**
     * Blacklist and whitelist wrappers follow the same pattern: set and add return booleans, get
     * returns a string.
     */
    public boolean setBlacklist(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetBlacklist(list);
    }

    public boolean addToBlacklist(final String entry) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_AddToBlacklist(entry);
    }

    public String getBlacklist() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetBlacklist();
    }

    public boolean setWhitelist(final String list) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetWhitelist(list);
    }

    public boolean addToWhitelist(final String entry) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_AddToWhitelist(entry);
    }

    public String getWhitelist() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetWhitelist();
    }

    public boolean numExists() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_NumExists();
    }

    /**
     * Contact setters take the contact id and a value string and return the stack's boolean.
     */
    public boolean setContact(final String id, final String values) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContact(id, values);
    }

    public boolean setContactPhone(final String id, final String v) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContactPhone(id, v);
    }

    public boolean setContactSip(final String id, final String v) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContactSIP(id, v);
    }

    public boolean setContactName(final String id, final String v) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContactName(id, v);
    }

    public boolean setContactSpeedDial(final String id, final String v) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContactSpeedDial(id, v);
    }

    public boolean setContactStatus(final String id, final String v) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContactStatus(id, v);
    }

    /**
     * Contact getters return the empty string until both stack and PhoneCore exist.
     */
    public String getContactPhone(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactPhone(id);
    }

    public String getContactSip(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactSIP(id);
    }

    public String getContactName(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactName(id);
    }

    public String getContactSpeedDial(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactSpeedDial(id);
    }

    public boolean addContact(final String line) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_AddContact(line);
    }

    public boolean delContact(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_DelContact(id);
    }

    public String getContact(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContact(id);
    }

    public String getContactPresence(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactPresence(id);
    }

    public String getContactPresenceStr(final String id) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContactPresenceStr(id);
    }

    public boolean setContacts(final String text) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetContacts(text);
    }

    public String getContacts() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetContacts();
    }

    /**
     * expires is forwarded unchanged; the default form calls the no-argument overload.
     */
    public boolean checkVoicemail(final int expires) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_CheckVoicemail(expires);
    }

    public boolean checkVoicemailDefault() {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_CheckVoicemail();
    }

    public boolean recordLine(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_Record(line);
    }

    public String getMac() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetMAC();
    }

    /**
     * device selects which audio device list is returned.
     */
    public String getAudioDeviceList(final int device) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetAudioDeviceList(device);
    }

    public boolean setAudioDevice(final int device, final String name) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetAudioDevice(device, name);
    }

    public String getAudioDevice(final int device) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetAudioDevice(device);
    }

    /**
     * keep is passed as the third argument of the three-argument overload.
     */
    public boolean setAudioDeviceEx(final int device, final String name, final int keep) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_SetAudioDevice(device, name, keep);
    }

    /**
     * Three caller id forms reach three API_GetCallerID overloads: none, line, and line with
     * format.
     */
    public String getCallerId() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetCallerID();
    }

    public String getCallerIdLine(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetCallerID(line);
    }

    public String getCallerIdEx(final int line, final int format) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetCallerID(line, format);
    }

    public String getLineDetails(final int line) {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetLineDetails(line);
    }

    /**
     * -1 without stack or PhoneCore.
     */
    public int getHiddenLine() {
        if (this.stack == null || this.stack.common == null) {
            return -1;
        }
        return this.stack.API_HiddenLine();
    }

    public boolean credentialsChanged(final String user, final String password) {
        if (this.stack == null || this.stack.common == null) {
            return false;
        }
        return this.stack.API_CredentialsChanged(user, password);
    }

    /**
     * Does nothing until both stack and PhoneCore exist.
     */
    public void noUnregister() {
        if (this.stack == null || this.stack.common == null) {
            return;
        }
        this.stack.API_NoUnregister();
    }

    public String getDeviceId() {
        if (this.stack == null || this.stack.common == null) {
            return "";
        }
        return this.stack.API_GetDeviceID();
    }

    /**
     * Treats a missing stack or PhoneCore, and any failure, as terminated.
     */
    public boolean isTerminated() {
        try {
            if (this.stack == null || this.stack.common == null) {
                return true;
            }
            return this.stack.API_IsTerminated();
        }
        catch (Throwable t) {
            return true;
        }
    }

    /**
     * Maps the live push state, getPushState(true), to four values: 0 stays 0, 23 becomes 3, 12 or
     * 13 become 2, and every other state, including the no-stack and failure cases, becomes 1. For
     * example a raw state of 13 returns 2. The raw state is logged at level 5 before mapping.
     */
    public int getPushNotifications() {
        try {
            if (this.stack == null || this.stack.common == null) {
                return 1;
            }
            final int state = this.stack.common.getPushState(true);
            if (this.stack.common.logLevel >= 5) {
                this.stack.common.logDebug("apireq2 " + PhoneCore.stateToString(state));
            }
            if (state == 0) {
                return 0;
            }
            if (state == 23) {
                return 3;
            }
            if (state == 12 || state == 13) {
                return 2;
            }
            return 1;
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_GetPushNotifications", exc);
            return 1;
        }
    }

    /**
     * Returns the raw push state without mapping, passing live through to getPushState; -1 marks a
     * missing stack or PhoneCore or a failure.
     */
    public int getPushNotificationsEx(final boolean live) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return -1;
            }
            final int state = this.stack.common.getPushState(live);
            if (this.stack.common.logLevel >= 5) {
                this.stack.common.logDebug("apireq1 " + PhoneCore.boolToStr(live) + " " + PhoneCore.stateToString(state));
            }
            return state;
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_GetPushNotificationsEx", exc);
            return -1;
        }
    }

    /**
     * Validates a push mode together with client id, package name and gateway URL, stores changed
     * values in PhoneCore's static fields and stack parameters, applies the mode, and may start
     * the runtime when the push level leaves 0. Returns true when the mode was applied and, for a
     * mode above 0, the resulting push level is at least 1. For example mode 1 with a gateway URL,
     * a known client id and package name, a stored mode other than 2 and neither push state 12 or
     * 23, is raised to 3 before anything is stored.
     */
    public boolean setPushNotifications(int pushMode, String clientId, String packageName, String gatewayUrl) {
        try {
            if (this.stack == null || this.stack.common == null) {
                return false;
            }
            // Any request to enable push is refused while PhoneCore.pushDisabled is set; mode 0
            // still passes.
            if (pushMode != 0 && PhoneCore.pushDisabled) {
                return false;
            }
            // With pushVersion below 1 the current pushStatus is reported in an EVENT,push event
            // and the call fails before any setting changes.
            if (PhoneCore.pushVersion < 1) {
                this.stack.common.sendEvent("EVENT,push " + this.stack.common.pushStatus);
                return false;
            }
            if (this.stack.common.logLevel >= 5) {
                this.stack.common.log(5, "EVENT,apicall API_SetPushNotifications " + PhoneCore.modeToString(pushMode) + " / " + clientId + " / " + packageName + " / " + gatewayUrl);
            }
            // Both values are captured before anything changes: currentMode is the fallback for
            // out-of-range requests, and previousLevel is compared with the new level later to
            // decide whether to start the runtime.
            final int currentMode = PhoneCore.pushMode;
            final int previousLevel = this.stack.common.getPushLevel();
            // out-of-range values keep the current mode
            if (pushMode < 0 || pushMode > 3) {
                // A caller passing 7 or -1 while the stored mode is 2 ends up with 2.
                pushMode = currentMode;
            }
            // After the replacement above this can only fail when the stored mode itself is
            // outside -1..3; a stored mode of -1 is accepted and passed on.
            if (pushMode < -1 || pushMode > 3) {
                if (this.stack.common.logLevel >= 5) {
                    this.stack.common.log(5, "WARNING,invalid push state " + PhoneCore.modeToString(pushMode));
                }
                return false;
            }
            // Set before the string checks, so it stays true even if the call later returns false.
            this.stack.common.pushFlag = true;
            // Null arguments become empty strings so the length tests below cannot throw.
            if (clientId == null) {
                clientId = "";
            }
            if (packageName == null) {
                packageName = "";
            }
            if (gatewayUrl == null) {
                gatewayUrl = "";
            }
            // A non-empty client id shorter than 4 characters is discarded with a warning: "abc"
            // becomes empty while "abcd" is kept.
            if (clientId.length() > 0 && clientId.length() < 4) {
                if (this.stack.common.logLevel >= 5) {
                    this.stack.common.log(5, "WARNING,invalid clientid / token: " + clientId);
                }
                clientId = "";
            }
            // Package names of 1 or 2 characters are discarded the same way.
            if (packageName.length() > 0 && packageName.length() < 3) {
                if (this.stack.common.logLevel >= 5) {
                    this.stack.common.log(5, "WARNING,invalid packagename: " + packageName);
                }
                packageName = "";
            }
            // A single trailing semicolon is removed: "com.example;" becomes "com.example".
            if (packageName.length() > 0 && packageName.charAt(packageName.length() - 1) == ';') {
                packageName = packageName.substring(0, packageName.length() - 1);
            }
            // switch to gateway mode when a gateway, a client id and a package name are all known
            if (pushMode == 1 && gatewayUrl.length() > 0 && (clientId.length() > 0 || PhoneCore.clientId.length() > 0) && (packageName.length() > 0 || this.stack.common.getDefaultPackageName().length() > 0) && PhoneCore.pushMode != 2 && this.stack.common.pushStateA != 12 && this.stack.common.pushStateA != 23 && this.stack.common.pushStateB != 12 && this.stack.common.pushStateB != 23) {
                pushMode = 3;
            }
            // The gateway URL is stored and sent as fcmgateway only for modes 1 and 3 and only
            // when it differs from the stored one, so repeating a call does not rewrite the
            // parameter.
            if (gatewayUrl.length() > 0 && pushMode > 0 && pushMode != 2 && !gatewayUrl.equals(PhoneCore.gatewayUrl)) {
                PhoneCore.gatewayUrl = gatewayUrl;
                this.stack.API_SetParameter("fcmgateway", gatewayUrl);
            }
            // Client id and package name are stored regardless of mode, again only when non-empty
            // and changed; an empty value never clears a stored one.
            if (clientId.length() > 0 && !clientId.equals(PhoneCore.clientId)) {
                PhoneCore.clientId = clientId;
                this.stack.API_SetParameter("fcmclientid", clientId);
            }
            if (packageName.length() > 0 && !packageName.equals(PhoneCore.packageName)) {
                PhoneCore.packageName = packageName;
                this.stack.API_SetParameter("packagename", packageName);
            }
            // A note records the old and new mode only when the mode actually changes.
            if (PhoneCore.pushMode != pushMode) {
                this.stack.common.setNote("note_lastpushapiset", "from " + PhoneCore.modeToString(PhoneCore.pushMode) + " to " + PhoneCore.modeToString(pushMode) + "  " + PhoneCore.getContextInfo());
            }
            // Applied even when the mode equals the stored one.
            this.stack.common.setPushMode(pushMode, 5);
            if (this.stack.common.logLevel >= 5) {
                this.stack.common.log(5, "EVENT,push notification fcm state set to " + PhoneCore.stateToString(pushMode) + " " + PhoneCore.stateToString(this.stack.common.getPushState(false)));
            }
            // The runtime start is tried only once the PhoneCore has a non-zero runtimeStamp, the
            // main thread exists and pushStateA is below 10.
            if (pushMode > 0 && this.stack.common.runtimeStamp != 0L && this.stack.mainthread != null && this.stack.common.pushStateA < 10) {
                final int currentLevel = this.stack.common.getPushLevel();
                // Direct path: modes 1 or 2 whose push level rose from 0 to 1 or 3 trigger a
                // registration.
                if ((pushMode == 1 || pushMode == 2) && previousLevel == 0 && (currentLevel == 1 || currentLevel == 3)) {
                    if (this.stack.common.logLevel >= 5) {
                        this.stack.common.logDebug("runtime init via direct");
                    }
                    this.stack.API_Register();
                }
                // Gateway path: modes 1 or 3 whose level rose from 0 to 2 or more, with the
                // gateway ready and the main thread not busy, queue command 34. In mode 1 a rise
                // from 0 to 3 can meet both paths, so the same call may register and queue.
                if ((pushMode == 1 || pushMode == 3) && previousLevel == 0 && currentLevel >= 2 && this.stack.common.isGatewayReady() && !this.stack.mainthread.busy) {
                    if (this.stack.common.logLevel >= 5) {
                        this.stack.common.logDebug("runtime init via gateway");
                    }
                    this.stack.mainthread.queueCommand(34, null, -1, "", "");
                }
            }
            // A mode above 0 still returns false when the resulting push level is below 1, even
            // though the mode, parameters and note have already been applied.
            if (pushMode > 0 && this.stack.common.getPushLevel() < 1) {
                if (this.stack.common.logLevel >= 5) {
                    this.stack.common.log(5, "WARNING,unable to set push");
                }
                return false;
            }
            return true;
        }
        catch (Throwable exc) {
            this.logError(2, "SIPStack API_SetPushNotifications", exc);
            return false;
        }
    }
}
