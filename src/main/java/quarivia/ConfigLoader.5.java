package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Copies startup parameters from settings into the codec, echo-cancel, gain and noise fields, then
 * styles the Swing window of phone. Both fields must be set before applySettings2 runs.
 */
public class ConfigLoader {
	QuariVia phone=null;
	PhoneCore settings=null;
	
	
	
	/**
	 * Each stage has its own try, so a failure in one stage still lets the later ones run. Inside
	 * a stage, the first exception skips every step after it, and only the codec-limit stage logs
	 * what it caught.
	 */
	private void applySettings2() {
		try
		{
			// The current value is the default, so a missing parameter keeps it. An empty result
			// skips the SetCodec call.
			PhoneCore.codec=settings.getParam("codec",PhoneCore.codec);
			if (PhoneCore.codec.length()>0) phone.SetCodec(PhoneCore.codec);
			PhoneCore.prefCodec=settings.getParam("prefcodec",PhoneCore.prefCodec);
			if (PhoneCore.prefCodec.length()>0) phone.SetPrefCodec(PhoneCore.prefCodec);
			PhoneCore.videoCodec=settings.getParam("vcodec",PhoneCore.videoCodec);
			// This read takes the "vcodec" result as its default, so "video_codec" wins when both
			// are given. Line 24 works the same way for the preferred video codec.
			PhoneCore.videoCodec=settings.getParam("video_codec",PhoneCore.videoCodec);
			if (PhoneCore.videoCodec.length()>0) phone.SetVCodec(PhoneCore.videoCodec);
			PhoneCore.prefVideoCodec=settings.getParam("prefvcodec",PhoneCore.prefVideoCodec);
			PhoneCore.prefVideoCodec=settings.getParam("video_prefcodec",PhoneCore.prefVideoCodec);
			if (PhoneCore.prefVideoCodec.length()>0) phone.SetPrefVCodec(PhoneCore.prefVideoCodec);
			// Moves codecState from 0 to 2 and leaves any other value alone.
			if (settings.codecState==0) settings.codecState=2;
		}
		catch (Throwable i)
		{
		}
		try
		{
			// -1 means the parameter is absent and plc is not touched; 0 turns plc off and any
			// positive value turns it on. plcDefault records the result in every case.
			settings.plcOrig=settings.getParamInt("plc_orig",-1);
			if (settings.plcOrig>=0)
			{
				if (settings.plcOrig<1) settings.plc=false;
				else settings.plc=true;
			}
			settings.plcDefault=settings.plc;
			settings.denoiseOrig=settings.getParamInt("denoise_orig",settings.denoiseOrig);
			settings.agcOrig=settings.getParamInt("agc_orig",settings.agcOrig);
			settings.doAecCalculated=settings.getParamInt("doaeccalculated",settings.doAecCalculated);
			// The raw "aec_orig" value is only a fallback: "aectype" overrides it when present.
			settings.aecType=settings.getParamRaw("aec_orig");
			settings.aecType=settings.getParam("aectype",settings.aecType);
			settings.hardwareMedia=settings.getParamInt("hardwaremedia",settings.hardwareMedia);
			if (settings.aecType.length()>0)
			{
				String adats="";
				// Wrapping the list in commas lets indexOf match whole tokens only. For example
				// "auto,fast" becomes ",auto,fast," and matches ",auto," and ",fast,", while a
				// token "10" never matches ",1,".
				adats=","+settings.aecType+",";
				phone.PutToDebugLog(5,"EVENT, selected aec is ("+PhoneCore.intToStr(settings.aec)+") "+adats);
				boolean none=false;
				boolean software=false;
				boolean hardware=false;
				boolean fast=false;
				boolean volume=false;
				boolean auto=false;
				if (adats.length()<3) auto=true;
				if (adats.indexOf(",-1,")>=0) auto=true;
				if (adats.indexOf(",auto,")>=0) auto=true;
				
				if (adats.indexOf(",0,")>=0) none=true;
				if (adats.indexOf(",none,")>=0) none=true;

				if (adats.indexOf(",1,")>=0) software=true;
				if (adats.indexOf(",software,")>=0) software=true;

				if (adats.indexOf(",2,")>=0) hardware=true;
				if (adats.indexOf(",hardware,")>=0) hardware=true;

				if (adats.indexOf(",3,")>=0) fast=true;
				if (adats.indexOf(",fast,")>=0) fast=true;

				if (adats.indexOf(",4,")>=0) volume=true;
				if (adats.indexOf(",volume,")>=0) volume=true;
				// A list with no recognised token is treated as auto.
				if (auto==false && none==false && software==false && hardware==false && fast==false && volume==false) auto=true;
				// Auto cancels every other token, so "auto,none" behaves like "auto".
				if (auto==true) {none=false; software=false;hardware=false; fast=false; volume=false;}
				// none is kept only when it is the sole token.
				if (none==true && (auto==true || software==true || hardware==true || fast==true || volume==true)) none=false;
				// aec and aecOrig start at 0, so a list of only hardware, fast or volume tokens
				// leaves software echo cancelling off.
				phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");settings.aec=0;settings.aecOrig=0;
				if (none==true)
				{
					settings.aecOrig=0;settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
				}
				else
				if (software==true)
				{
					settings.aecOrig=2;settings.aec=2;
				}
				else
				if (auto==true)
				{
					settings.aecOrig=1;settings.aec=1;
				}

				// fast takes precedence over hardware: with both given, aecNative is left as it
				// was.
				if (none==true) {settings.aecFast=0;settings.aecNative=0; settings.aecVolume=0;}
				else
				if (fast==true) {settings.aecFast=2;} else
				if (hardware==true) {settings.aecNative=2;}

				if (volume==true) settings.aecVolume=2;
				
				// aecOrig 0 forces aec off and 2 forces it on. Only 1 (auto) reaches the bias and
				// CPU checks below, which run in this order. For example aecBias 5 with
				// doAecCalculated 1 gives aec 0, and aecBias -20 with doAecCalculated 0 gives aec
				// 1.
				if (settings.aecOrig<1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
				}
				else
				if (settings.aecOrig>1)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=0 && settings.doAecCalculated==1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
				}
				else
				if (settings.aecBias<=0 && settings.doAecCalculated==2)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias<=-18)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=18)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
				}					
				else
				if (settings.doAecCalculated==1)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
				}
				else
				if (settings.doAecCalculated==2)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias<=-9)
				{
					settings.aec=1;
				}
				else
				if (settings.aecBias>=9)
				{
					settings.aec=0;
					phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
				}					
				else
				if (settings.agcOrig<=1 && settings.denoiseOrig<=1)
				{
					if (settings.getCpuPower()>1150)
					{
						settings.aec=1;
					}
					else
					{
						settings.aec=0;
						phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 9");
					}
				}
				else
				{
					if (settings.getCpuPower()>850)
					{
						settings.aec=1;
					}
					else
					{
						settings.aec=0;
						phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 8");
					}
				}
				// Auto mode only resolves aecFast or aecNative values of 1. Values of 0 or 2 set
				// elsewhere are kept.
				if (auto)
				{
					if (settings.aecFast==1)
					{
						boolean nonoise=false;
						// For example, aec 1 with power 900 gives aecFast 0, and aec 0 with power
						// 800 gives 2. Power of exactly 750 gives 0.
						if (settings.aec==1 && settings.getCpuPower()<1000) nonoise=true; else
						if (settings.aec>1 && settings.getCpuPower()<750) nonoise=true; else
						if (settings.getCpuPower()>750) nonoise=false; else nonoise=true;
						
						if (nonoise) settings.aecFast=0; else settings.aecFast=2;
					}
					if (settings.aecNative==1)
					{
						// aecNative 1 becomes 2 above 550 and 0 at or below it.
						if (settings.getCpuPower()>550)
						{
							settings.aecNative=2;
						}
						else
						{
							settings.aecNative=0;
						}
					}
				}
			}
			// This tests whether the raw parameter is present, not the parsed number, so without
			// "denoise_orig" the denoise fields are left unchanged. Values 2 and 3 and above map
			// to denoise 1 and 2, and denoiseNative is set only when hardwareMedia is not 1.
			if (settings.getParam("denoise_orig","").length()>0)
			{
				if (settings.denoiseOrig<1) {settings.denoise=0;settings.denoiseNative=0;} else
				if (settings.denoiseOrig>2) {settings.denoise=2;if (settings.hardwareMedia!=1) settings.denoiseNative=2;} else
				if (settings.denoiseOrig>1) {settings.denoise=1;if (settings.hardwareMedia!=1) settings.denoiseNative=1;} else
				if (settings.aec<=0 && settings.agcOrig<=1 && settings.agcOrig<=1)			
				{
					
					// The thresholds are 1600 and 1350 here, against 1450 and 1250 when aec is on
					// or agc is requested above 1.
					if (settings.getCpuPower()>1600)
					{
						settings.denoise=2;
					}
					else
					if (settings.getCpuPower()>1350)
					{
						settings.denoise=1;
					}
					else
					{
						settings.denoise=0;
					}
				}
				else
				{
					if (settings.getCpuPower()>1450)
					{
						settings.denoise=2;
					}
					else
					if (settings.getCpuPower()>1250)
					{
						settings.denoise=1;
					}
					else
					{
						settings.denoise=0;
					}
				}
			}				
			// Same scheme as denoise, driven by the raw "agc_orig" parameter. Only a value of 1
			// falls through to the CPU-based choice, whose thresholds depend on aec.
			if (settings.getParam("agc_orig","").length()>0)
			{				
				if (settings.agcOrig<1) {settings.agcNative=0; settings.agc=0;} else
				if (settings.agcOrig>2) {if (settings.hardwareMedia!=1) settings.agcNative=2; settings.agc=2;} else
				if (settings.agcOrig>1) {if (settings.hardwareMedia!=1) settings.agcNative=1;settings.agc=1;} else
				if (settings.aec>0)
				{
					if (settings.denoise>1)
					{
						if (settings.getCpuPower()>1400) settings.agc=2;
					}
					// This ladder assigns agc in every branch, so its result is final for the
					// aec-on case.
					if (settings.getCpuPower()>1550)
					{
						settings.agc=2;
					}
					else
					if (settings.getCpuPower()>1100)
					{
						settings.agc=1;
					}
					else
					{
						settings.agc=0;
					}
				}
				else
				{
					if (settings.getCpuPower()>1550)
					{
						settings.agc=2;
					}
					else
					if (settings.getCpuPower()>1300)
					{
						settings.agc=1;
					}
					else
					{
						settings.agc=0;
					}
				}
			}							
			phone.PutToDebugLog(5,"EVENT, autovalues aec: "+PhoneCore.intToStr(settings.aec)+", aecfast: "+PhoneCore.intToStr(settings.aecFast)+", aecvol: "+PhoneCore.intToStr(settings.aecVolume)+", aecnative: "+PhoneCore.intToStr(settings.aecNative)+", aecorig: "+PhoneCore.intToStr(settings.aecOrig)+", agc: "+PhoneCore.intToStr(settings.agc)+", denoise: "+PhoneCore.intToStr(settings.denoise)+", plc: "+PhoneCore.boolToStr(settings.plc));
		}
		catch (Throwable ituyey)
		{
		}
		try
		{
			// on limited networks no codec stays above level 1
			if ((settings.limitCodecMode>0 || settings.limitCodecMode<0 && PhoneCore.suportdseventthread) && (settings.useG722>1 || settings.fallbackCodecSecondary>1 || settings.fallbackCodec>1 || settings.useG729>1 || settings.useSpeex>1 ||settings.useIlbc>1 || settings.useG7221>1))
			{
				// Precedence makes the condition above (limitCodecMode>0) or (limitCodecMode<0 and
				// suportdseventthread). The codecs capped here are not the ones tested above, so
				// at least one tested codec keeps level 2 after the caps.
				if (settings.isLimitedNetwork() && settings.lowBandwidth>0)
				{
					if (settings.useX264>1) settings.useX264=1;
					if (settings.useFfmpeg>1) settings.useFfmpeg=1;
					if (settings.x264Current>1) settings.x264Current=1;
					if (settings.ffmpegCurrent>1) settings.ffmpegCurrent=1;
					if (settings.useOpus>1) settings.useOpus=1;
					if (settings.useAmrNb>1) settings.useAmrNb=1;
					if (settings.useAvc>1) settings.useAvc=1;
					if (settings.opusCurrent>1) settings.opusCurrent=1;
					if (settings.amrNbCurrent>1) settings.amrNbCurrent=1;
					if (settings.avcCurrent>1) settings.avcCurrent=1;
					if (settings.libCodecPrimary>1) settings.libCodecPrimary=1;
					if (settings.libCodecSecondary>1) settings.libCodecSecondary=1;
				}
			}
			// Runs after the automatic choices, so a disallowed setting always wins over them.
			if (!settings.isAudioProcessingAllowed())
			{
				phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
				settings.aec=0; settings.denoise=0; settings.extraProcessing=0; settings.agc=0;
			}
			// Score limits apply only when serverdomainandport does not contain exemptServer. The
			// load-failure checks below apply to every server.
			if (phone.serverdomainandport.indexOf(settings.exemptServer)<0)
			{
				// Score rules, lowest limits first: below 30 drops g729, below 40 drops x264,
				// ffmpeg, g722 and stagefright, and 20 or less drops speex, g7221 and opus16.
				// Opus, amrnb, avc and ilbc are dropped only when codecLibLevel is also below 2.
				if (PhoneCore.recommendedscore<30) settings.useG729=0;
				if (PhoneCore.recommendedscore<40) settings.useX264=0;
				if (PhoneCore.recommendedscore<40) settings.useFfmpeg=0;
				if (PhoneCore.recommendedscore<=20) settings.useSpeex=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useOpus=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useAmrNb=0;
				if (PhoneCore.recommendedscore<40 && PhoneCore.codecLibLevel<2) settings.useAvc=0;
				if (PhoneCore.recommendedscore<=20 && PhoneCore.codecLibLevel<2) settings.useIlbc=0;
				// Called between the ilbc and g7221 rules; moving it changes which values it sees.
				settings.applyCodecLimits();
				if (PhoneCore.recommendedscore<=20) settings.useG7221=0;
				if (PhoneCore.recommendedscore<40) settings.useStagefright=false;
				if (PhoneCore.recommendedscore<40) settings.useG722=0;
				// Below 40 useG722 is already 0, so this check only affects scores 40 to 49.
				if (PhoneCore.recommendedscore<50 && settings.useG722>0)
				{
					boolean allow=false;
					if (PhoneCore.platformType==3) allow=true;
					if (PhoneCore.deviceType==4) allow=true;
					if (PhoneCore.brandName.equalsIgnoreCase("mizudroid")) allow=true;
					if (PhoneCore.brandName.equalsIgnoreCase("mizuphone")) allow=true;
					if (settings.isG722Allowed()) allow=true;
					if (!allow) settings.useG722=0;
				}
				if (PhoneCore.recommendedscore<=20) settings.useOpus16=0;
				if (PhoneCore.duplexSupport<1) settings.fullDuplex=false;
			}
			// The *Current fields mirror the final use* levels. The earlier caps on x264Current
			// and the others survive only through the matching use* cap.
			settings.speexCurrent=settings.useSpeex;
			settings.x264Current=settings.useX264;
			settings.ffmpegCurrent=settings.useFfmpeg;
			settings.ilbcCurrent=settings.useIlbc;
			settings.opusCurrent=settings.useOpus;
			settings.amrNbCurrent=settings.useAmrNb;
			settings.avcCurrent=settings.useAvc;
			if (settings.g729LoadState==PhoneCore.loadFailed)
			{
				phone.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
				settings.useG729=0;
			}
			if (settings.g7221LoadState==PhoneCore.loadFailed)
			{
				settings.useG7221=0;
			}
			if (settings.codecLibLoadState==PhoneCore.loadFailed)
			{
				settings.libCodecPrimary=0; settings.libCodecSecondary=0;
			}
			// keep a fallback codec when no codec is preferred
			if (settings.useG722<2 && settings.fallbackCodecSecondary<2 && settings.fallbackCodec<2 && settings.useG729<2 && settings.useSpeex<2 && settings.useG7221<2 && settings.useX264<2 && settings.useFfmpeg<2 && settings.useIlbc<2 && settings.useOpus<2 && settings.useAmrNb<2 && settings.useAvc<2 && settings.libCodecPrimary<2 && settings.libCodecSecondary<2)
			{
			// Guarantees at least one codec at level 2 and a secondary fallback of at least 1.
			settings.fallbackCodec=2;
			if (settings.fallbackCodecSecondary<1) settings.fallbackCodecSecondary=1;
			}
		}
		catch (Throwable i)
		{
			settings.logError(3,"init 0002",i);
		}
		// Runs even when earlier stages threw, because their catches swallow the errors.
		if (settings.loadSettingsEnabled)
		{
			phone.LoadSettings();
		}
		if (PhoneCore.swingUi)
		{
			try
			{
				// Names are matched case-insensitively. An unknown name or a look and feel that
				// fails to load leaves the current one in place.
				String saeco=settings.getParam("lookandfeel","").trim();
				if (saeco.length()>0)
				{
					if (saeco.equalsIgnoreCase("motif"))
					javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					else
					if (saeco.equalsIgnoreCase("nimbus"))
					{
						// Nimbus is looked up by name among the installed looks, so nothing
						// changes if it is not installed.
						javax.swing.UIManager.LookAndFeelInfo[] plaf = javax.swing.UIManager.getInstalledLookAndFeels();
						for (javax.swing.UIManager.LookAndFeelInfo info : plaf)
						{
							if ("Nimbus".equals(info.getName())) 
							{
								javax.swing.UIManager.setLookAndFeel(info.getClassName());
								break;
							}
						}
					}
					else
					if (saeco.equalsIgnoreCase("metal"))
					javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					else
					if (saeco.equalsIgnoreCase("windows"))
					javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					else
					if (saeco.equalsIgnoreCase("mac"))
					javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
					else
					if (saeco.equalsIgnoreCase("platform"))
					javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					else
					if (saeco.equalsIgnoreCase("system"))
					javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_background","");
				phone.color_background=tst;
				// "black" switches the default text colour to white before the background is
				// applied.
				if (tst!=null && tst.toLowerCase(PhoneCore.locale).equalsIgnoreCase("black"))
				{
					phone.deftextcolor=java.awt.Color.white;
					phone.label5.setForeground(phone.deftextcolor);
				}
				if (tst.length()>0)
				{
					// The component's current colour is passed to parseColor as the fallback.
					phone.setBackground(settings.parseColor(tst,phone.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_foreground","");
				if (tst.length()>0)
				{
					phone.setForeground(settings.parseColor(tst,phone.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_label_background","");
				phone.color_label_background=tst;
				if (tst.length()>0)
				{
					phone.label1.setBackground(settings.parseColor(tst,phone.label1.getBackground()));
					phone.label2.setBackground(settings.parseColor(tst,phone.label2.getBackground()));
					phone.label3.setBackground(settings.parseColor(tst,phone.label3.getBackground()));
					phone.label4.setBackground(settings.parseColor(tst,phone.label4.getBackground()));
					phone.label5.setBackground(settings.parseColor(tst,phone.label5.getBackground()));
					phone.label7.setBackground(settings.parseColor(tst,phone.label7.getBackground()));
					phone.jLabel2.setBackground(settings.parseColor(tst,phone.jLabel2.getBackground()));
					phone.jLabel3.setBackground(settings.parseColor(tst,phone.jLabel3.getBackground()));
					phone.label7.setBackground(settings.parseColor(tst,phone.label7.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_label_foreground","");
				phone.color_label_foreground=tst;
				if (tst.length()>0)
				{
					phone.label1.setForeground(settings.parseColor(tst,phone.label1.getForeground()));
					phone.label2.setForeground(settings.parseColor(tst,phone.label2.getForeground()));
					phone.label3.setForeground(settings.parseColor(tst,phone.label3.getForeground()));
					phone.label4.setForeground(settings.parseColor(tst,phone.label4.getForeground()));
					phone.label5.setForeground(settings.parseColor(tst,phone.label5.getForeground()));
					phone.label7.setForeground(settings.parseColor(tst,phone.label7.getForeground()));
					phone.jLabel2.setForeground(settings.parseColor(tst,phone.jLabel2.getForeground()));
					phone.jLabel3.setForeground(settings.parseColor(tst,phone.jLabel3.getForeground()));
					phone.label7.setForeground(settings.parseColor(tst,phone.label7.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_edit_background","");
				phone.color_edit_background=tst;
				if (tst.length()>0)
				{
					phone.field_username.setBackground(settings.parseColor(tst,phone.field_username.getBackground()));
					phone.field_server.setBackground(settings.parseColor(tst,phone.field_server.getBackground()));
					phone.field_password.setBackground(settings.parseColor(tst,phone.field_password.getBackground()));
					phone.field_callto.setBackground(settings.parseColor(tst,phone.field_callto.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_edit_foreground","");
				phone.color_edit_foreground=tst;
				if (tst.length()>0)
				{
					phone.field_username.setForeground(settings.parseColor(tst,phone.field_username.getBackground()));
					phone.field_server.setForeground(settings.parseColor(tst,phone.field_server.getBackground()));
					phone.field_password.setForeground(settings.parseColor(tst,phone.field_password.getBackground()));
					phone.field_callto.setForeground(settings.parseColor(tst,phone.field_callto.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_background","");
				phone.color_buton_background=tst;
				if (tst.length()>0)
				{
					phone.jButton14.setBackground(settings.parseColor(tst,phone.jButton14.getBackground()));
					phone.jButton15.setBackground(settings.parseColor(tst,phone.jButton15.getBackground()));
					phone.jButton16.setBackground(settings.parseColor(tst,phone.jButton16.getBackground()));
					phone.jButton23.setBackground(settings.parseColor(tst,phone.jButton23.getBackground()));
					phone.button1.setBackground(settings.parseColor(tst,phone.button1.getBackground()));
					phone.jButton20.setBackground(settings.parseColor(tst,phone.jButton20.getBackground()));
					phone.jButton21.setBackground(settings.parseColor(tst,phone.jButton21.getBackground()));
					phone.jButton22.setBackground(settings.parseColor(tst,phone.jButton22.getBackground()));
					phone.jButton24.setBackground(settings.parseColor(tst,phone.jButton24.getBackground()));
					phone.jButton13.setBackground(settings.parseColor(tst,phone.jButton13.getBackground()));
					phone.button2.setBackground(settings.parseColor(tst,phone.button2.getBackground()));
					phone.jButton18.setBackground(settings.parseColor(tst,phone.jButton18.getBackground()));
					phone.jButton25.setBackground(settings.parseColor(tst,phone.jButton25.getBackground()));
					phone.jButton17.setBackground(settings.parseColor(tst,phone.jButton17.getBackground()));
					phone.jButton19.setBackground(settings.parseColor(tst,phone.jButton19.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_foreground","");
				phone.color_buton_foreground=tst;
				if (tst.length()>0)
				{
					phone.jButton14.setForeground(settings.parseColor(tst,phone.jButton14.getForeground()));
					phone.jButton15.setForeground(settings.parseColor(tst,phone.jButton15.getForeground()));
					phone.jButton16.setForeground(settings.parseColor(tst,phone.jButton16.getForeground()));
					phone.jButton23.setForeground(settings.parseColor(tst,phone.jButton23.getForeground()));
					phone.button1.setForeground(settings.parseColor(tst,phone.button1.getForeground()));
					phone.jButton20.setForeground(settings.parseColor(tst,phone.jButton20.getForeground()));
					phone.jButton21.setForeground(settings.parseColor(tst,phone.jButton21.getForeground()));
					phone.jButton22.setForeground(settings.parseColor(tst,phone.jButton22.getForeground()));
					phone.jButton24.setForeground(settings.parseColor(tst,phone.jButton24.getForeground()));
					phone.jButton13.setForeground(settings.parseColor(tst,phone.jButton13.getForeground()));
					phone.button2.setForeground(settings.parseColor(tst,phone.button2.getForeground()));
					phone.jButton18.setForeground(settings.parseColor(tst,phone.jButton18.getForeground()));
					phone.jButton25.setForeground(settings.parseColor(tst,phone.jButton25.getForeground()));
					phone.jButton17.setForeground(settings.parseColor(tst,phone.jButton17.getForeground()));
					phone.jButton19.setForeground(settings.parseColor(tst,phone.jButton19.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_dial_background","");
				if (tst.length()>0)
				{
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton2.setBackground(settings.parseColor(tst,phone.jButton2.getBackground()));
					phone.jButton3.setBackground(settings.parseColor(tst,phone.jButton3.getBackground()));
					phone.jButton4.setBackground(settings.parseColor(tst,phone.jButton4.getBackground()));
					phone.jButton5.setBackground(settings.parseColor(tst,phone.jButton5.getBackground()));
					phone.jButton6.setBackground(settings.parseColor(tst,phone.jButton6.getBackground()));
					phone.jButton7.setBackground(settings.parseColor(tst,phone.jButton7.getBackground()));
					phone.jButton8.setBackground(settings.parseColor(tst,phone.jButton8.getBackground()));
					phone.jButton9.setBackground(settings.parseColor(tst,phone.jButton9.getBackground()));
					phone.jButton10.setBackground(settings.parseColor(tst,phone.jButton10.getBackground()));
					phone.jButton11.setBackground(settings.parseColor(tst,phone.jButton11.getBackground()));
					phone.jButton12.setBackground(settings.parseColor(tst,phone.jButton12.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
					phone.jButton1.setBackground(settings.parseColor(tst,phone.jButton1.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_buton_dial_foreground","");
				if (tst.length()>0)
				{
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton2.setForeground(settings.parseColor(tst,phone.jButton2.getForeground()));
					phone.jButton3.setForeground(settings.parseColor(tst,phone.jButton3.getForeground()));
					phone.jButton4.setForeground(settings.parseColor(tst,phone.jButton4.getForeground()));
					phone.jButton5.setForeground(settings.parseColor(tst,phone.jButton5.getForeground()));
					phone.jButton6.setForeground(settings.parseColor(tst,phone.jButton6.getForeground()));
					phone.jButton7.setForeground(settings.parseColor(tst,phone.jButton7.getForeground()));
					phone.jButton8.setForeground(settings.parseColor(tst,phone.jButton8.getForeground()));
					phone.jButton9.setForeground(settings.parseColor(tst,phone.jButton9.getForeground()));
					phone.jButton10.setForeground(settings.parseColor(tst,phone.jButton10.getForeground()));
					phone.jButton11.setForeground(settings.parseColor(tst,phone.jButton11.getForeground()));
					phone.jButton12.setForeground(settings.parseColor(tst,phone.jButton12.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
					phone.jButton1.setForeground(settings.parseColor(tst,phone.jButton1.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_other_background","");
				if (tst.length()>0)
				{
					phone.jCheckBox1.setBackground(settings.parseColor(tst,phone.jCheckBox1.getBackground()));
					phone.jSlider1.setBackground(settings.parseColor(tst,phone.jSlider1.getBackground()));
					phone.jSlider2.setBackground(settings.parseColor(tst,phone.jSlider2.getBackground()));
					phone.jSlider3.setBackground(settings.parseColor(tst,phone.jSlider3.getBackground()));
					phone.jSlider4.setBackground(settings.parseColor(tst,phone.jSlider4.getBackground()));
				}
			} catch(Throwable e) {}
			try
			{
				String tst=settings.getParam("color_other_foreground","");
				phone.color_other_foreground=tst;
				if (tst.length()>0)
				{
					phone.jCheckBox1.setForeground(settings.parseColor(tst,phone.jCheckBox1.getForeground()));
					phone.jSlider1.setForeground(settings.parseColor(tst,phone.jSlider1.getForeground()));
					phone.jSlider2.setForeground(settings.parseColor(tst,phone.jSlider2.getForeground()));
					phone.jSlider3.setForeground(settings.parseColor(tst,phone.jSlider3.getForeground()));
					phone.jSlider4.setForeground(settings.parseColor(tst,phone.jSlider4.getForeground()));
				}
			} catch(Throwable e) {}
			try
			{
				if (PhoneCore.hasDeviceSettings())
				{
					phone.jButton23.setText("Settings");
					phone.jButton23.setToolTipText("Select audio and video device");
				}
				// The button relabel above does not depend on "color_status".
				String tst=settings.getParam("color_status","");
				Color domystatuscolor=settings.parseColor(tst,java.awt.Color.yellow);
				// This is a reference comparison: only the exact Color.yellow instance passed in
				// keeps status colours on. Another Color object that equals yellow still turns
				// them off.
				if (domystatuscolor!=Color.yellow)
				{
					phone.usestatuscolors=false;
					phone.label5.setForeground(domystatuscolor);
					phone.jLabel1xx.setForeground(domystatuscolor);
				}
			}
			catch (Throwable r)
			{
				
			}
		}

	}

}
