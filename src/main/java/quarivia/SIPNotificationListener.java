/*
 * Base listener with one empty callback per SIP notification kind plus onAll. Subclasses override
 * only the callbacks they need and inherit no-ops for the rest. Each typed callback receives the
 * matching nested type of SIPNotification, so an override can read that kind's own fields without
 * a cast.
 */
package quarivia;

public class SIPNotificationListener {

	/**
	 * Takes the common SIPNotification type, so a single override can handle a notification of any
	 * kind in one place.
	 */
	public void onAll(SIPNotification notice) {}

	public void onLog(SIPNotification.Log notice)
	{}

	public void onLine(SIPNotification.Line notice)
	{}

	public void onStatus(SIPNotification.Status notice)
	{}

	public void onRegister(SIPNotification.Register notice)
	{}

	public void onPresence(SIPNotification.Presence notice)
	{}

	public void onBLF(SIPNotification.BLF notice)
	{}

	public void onDTMF(SIPNotification.DTMF notice)
	{}

	public void onINFO(SIPNotification.INFO notice)
	{}

	public void onUSSD(SIPNotification.USSD notice)
	{}

	public void onChat(SIPNotification.Chat notice)
	{}

	public void onChatReport(SIPNotification.ChatReport notice)
	{}

	public void onChatComposing(SIPNotification.ChatComposing notice)
	{}

	public void onCDR(SIPNotification.CDR notice)
	{}

	public void onStart(SIPNotification.Start notice)
	{}

	public void onStop(SIPNotification.Stop notice)
	{}

	public void onShouldReset(SIPNotification.ShouldReset notice)
	{}

	public void onPopup(SIPNotification.Popup notice)
	{}

	public void onEvent(SIPNotification.Event notice)
	{}

	public void onGroup(SIPNotification.Group notice)
	{}

	public void onVrec(SIPNotification.Vrec notice)
	{}

	public void onPlayReady(SIPNotification.PlayReady notice)
	{}

	public void onSRS(SIPNotification.SRS notice)
	{}
	
	public void onSIP(SIPNotification.SIP notice)
	{}
	
	public void onBlock(SIPNotification.Block notice)
	{}
	
	public void onVAD(SIPNotification.VAD notice)
	{}
	
	public void onRTPE(SIPNotification.RTPE notice)
	{}
	
	public void onRTPT(SIPNotification.RTPT notice)
	{}

	public void onRTPStat(SIPNotification.RTPStat notice)
	{}

	public void onCredit(SIPNotification.Credit notice)
	{}
	
	public void onRating(SIPNotification.Rating notice)
	{}
	
	public void onServerContacts(SIPNotification.ServerContacts notice)
	{}

	public void onMWI(SIPNotification.MWI notice)
	{}
	
	public void onNewContact(SIPNotification.NewContact notice)
	{}	

	public void onAnswer(SIPNotification.Answer notice)
	{}
	
	public void onVideo(SIPNotification.Video notice)
	{}
}
