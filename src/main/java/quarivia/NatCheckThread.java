/*
 * Runs a UDP address probe on its own thread. It binds a local even-numbered port, optionally
 * waits for a UPnP helper, sends a short request to one or two probe servers, and parses replies
 * of the form '... is ip:port;...' to learn the public mapping of that port. Depending on
 * PhoneCore.natDetectMode and on whether replies from different servers agree, it records
 * stunMappedAddress and stunMappedPort, may fill publicAddress and publicPort, and sets
 * engine.natMatch to 0, 1 or 2. Progress and outcome are published through engine fields such as
 * natCheckState, natBindPort, natCheckFailed and natCheckStartTime. cancel() may be called from
 * another thread; it sets a volatile flag and closes the socket so that a blocked receive returns.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

//************************************************************************
public class NatCheckThread extends Thread {
  // class is to find out what kind of NAT is used, using stun protocol
  InetAddress address = null;
  PhoneCore engine = null;
  /**
   * Set by cancel() and read by the probing thread between sends, receives and bind attempts, so
   * the loops exit early.
   */
  volatile boolean fWantToStop_NatCheck = false;
  /**
   * Socket bound in probeNat. cancel() closes it from another thread to unblock a pending receive.
   */
  DatagramSocket client = null;
  /**
   * When true, probeNat does not wait for the mediaench loader, even if a wait time is configured.
   */
  boolean skipMediaench = false;
  public NatCheckThread(PhoneCore engine) {
    // Create the thread supplying it with the thread name.
    super();
    setName("Natcheck");
    this.engine = engine;
    // NOTE: We don't call the start method here. It is started externally.
  }

  /**
   * natCheckStartTime holds the start time while the probe runs, then is set to 1, and the
   * engine's reference to this thread is cleared. Any throwable is swallowed, in which case those
   * resets are skipped.
   */
  @Override
  public void run() {
    try {
      engine.setStage("natcheck");
      if(engine!=null) engine.natCheckStartTime = PhoneCore.now();
      probeNat();
      if(engine!=null) { engine.natCheckStartTime = 1; engine.natCheckThread = null; }
    } catch (Throwable e) {
    }
  }


  /**
   * Closing the socket makes a pending receive() throw. probeNat treats that as no packet and then
   * sees the stop flag and leaves its loop.
   */
  public void cancel() {
    try {
      fWantToStop_NatCheck = true;
      if(client!=null) {
        logNatEvent( 5 ,"EVENT,udp nat terminated");
        try { client.close(); } catch (Throwable e) {}
        client = null;
      }
    } catch (Throwable e) { }
  }


  /**
   * Logs only when level is 1 or less, or not above engine.logLevel, and tags the text with '
   * [stun natcheck]'. Without an engine nothing happens.
   */
  void logNatEvent(int level, String eventText) {
    String s = null;
    if(engine!=null) {
      if(level<=1 || level<=engine.logLevel) {
        s = eventText + " [stun natcheck]";
        engine.log( level , s);
      }
    }
  }


  /**
   * natCheckState is 1 while running, 3 when no port could be bound, and 2 after the probe loop
   * ends normally; an exception leaves it at 1. bnd records the step reached for the exception
   * log.
   */
  public void probeNat() {
    // connects STUN server
    // find out is client behind NAT and what kind of NAT
    boolean rxOk = true;
    try {
      client = null;
      int bnd = 0;
      try {
        bnd = 1;
        engine.natCheckState = bnd;
        int port;
        int bind;
        // The first configured source wins, in this order: a random port from randomInt(10000,
        // 20000); rtpPort above 70 (16100 excluded); mediaPort above 70; lastBoundPort above 1024;
        // any positive rtpPort (16100 excluded) or mediaPort; natCheckPort; publicPort; and
        // finally a random port. bind records which branch chose the port, for the log.
        if(engine.randomLocalPort) { 
          port = engine.randomInt( 10000 , 20000 );
          bind =  1;
        }
        else if(engine.rtpPort>70 && engine.rtpPort!=16100) {
          port = engine.rtpPort;
          bind = 2;
        }
        else if(engine.mediaPort>70) {
          port = engine.mediaPort;
          bind = 3;
        }
        else if(engine.lastBoundPort>1024) {  
          port = engine.lastBoundPort;
          bind = 4;
        }      
        else if(engine.rtpPort>0 && engine.rtpPort!=16100) {
          port = engine.rtpPort;
          bind = 5;
        }
        else if(engine.mediaPort>0) {
          port = engine.mediaPort;
          bind = 6;
        }
        else if(engine.natCheckPort>0) {
          port = engine.natCheckPort;
          bind = 7;
        }
        else if(engine.publicPort>0) {
          port = engine.publicPort;
          bind = 8;
        } else {
          // The wide range 10000–63000 is used when either the engine setting or the static
          // PhoneCore override asks for it.
          if(engine.wideRandomPort==true || PhoneCore.forceWideRandomPort==true) {
            port = engine.randomInt( 10000 , 63000 );
            bind = 9;
          } else {
            port = engine.randomInt( 10000 , 20000 );
            bind = 10;
          }
          if( (port%2==0)==false ) {
            port=port+1;
            // force even port
          }
        }
        bnd = 2;
        // Configured ports may be odd, so evenness is enforced again for every branch. Example:
        // 16101 becomes 16102.
        if( (port%2==0)==false ) {// dobble test port even
          port=port+1;
          // force even port
        }
        // natBindPort shows the port being tried while binding, and goes back to -12 once the bind
        // succeeds or fails.
        engine.natBindPort = -12;
        boolean bound = false;
        boolean bindFailed = false;
        int oldport = port;
        // Tries up to 15 even ports starting at the chosen one, for example 16102, 16104 … 16130,
        // and keeps the first that binds. A cancel stops the search.
        for(int q=port; q<oldport+30; q=q+2) {
          try {
            engine.natBindPort = q;
            client = new DatagramSocket(q);
            
            if(q==oldport) {
              // needed to guarante nextbinding ok also
              client.setReuseAddress(true);
            }
            if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat bind to port " + PhoneCore.intToStr(q)+ " (byf: "+ PhoneCore.intToStr(bind)+")");
            port = q;
            bound = true;
            break; // succ
          } catch (Throwable e) {
            // search for next port to  try
            if(engine.logVerbosity>=3) engine.logException( 3 , "udp nat bind ("+PhoneCore.intToStr(q)+"/"+PhoneCore.intToStr(bind)+")", e);
            bindFailed = true;
          }
          if(fWantToStop_NatCheck) break;
        }
        // The extra success log appears only when at least one earlier port failed to bind.
        if(bindFailed && bound && engine.logVerbosity>=3) {
          logNatEvent( 3 , "EVENT,udp nat bind succ to port " + PhoneCore.intToStr(port)+ " (byf: "+ PhoneCore.intToStr(bind)+")");
        }
        // Returning here also skips the final rxOk check, so natCheckFailed is not set for a bind
        // failure; natCheckState 3 marks it instead.
        if(!bound) {
          client = null;
          engine.natCheckState = 3;
          engine.natBindPort = -12;
          return;
        }
        // The bound port becomes the engine's localPort and is kept in lastBoundPort, which the
        // next probe prefers when it is above 1024.
        if(port>0) {
          engine.localPort = port;
          engine.lastBoundPort = port;
        }
        bnd = 3;
        
        try {// upnp mediaench nat config
          bnd = 4;
          // Runs only when upnpMode is on and mediaench is usable. A stored fail counter limits
          // the wait: at 4 or more failures the wait is skipped, and at 17 or more the wait time
          // itself is set to 0. Each failed init raises the counter, to at most 7, and success
          // (initState 5 or more) resets it to 0.
          if(PhoneCore.upnpMode>0 && engine.canUseMediaench()) {
            bnd = 5;
            long ts1 = PhoneCore.now();
            if(engine.mediaench==null) engine.mediaench = new Mediaench(engine,0,true);
            int failCount = engine.getIntParam("stat_mediaenchfailcount", 0);
            if(failCount>=17) engine.mediaenchWaitTime = 0;// for safety
            boolean fIni = true;
            if(engine.mediaenchWaitTime>0 && skipMediaench==false && failCount<4) {
              bnd = 6;
              // Example: a mediaenchWaitTime of 1000 gives at most 10 sleeps of 100 ms. The loop
              // also stops on elapsed time, on initState reaching 2, or on PhoneCore.sleep
              // returning false.
              int maxSteps = engine.mediaenchWaitTime/100;
              // wait in 100 ms steps until mediaench is loaded or the wait time is over
              for(int k = 0; k<maxSteps && PhoneCore.now()-ts1 <= engine.mediaenchWaitTime && engine.mediaench.initState < 2; k++) {
                if(fIni) {
                  fIni = false;
                  if(engine.logVerbosity>=4) logNatEvent( 4 , "EVENT,waiting for mediaench to load and init");
                }
                if(PhoneCore.sleep( 100 )==false) break;
              }
            }
            bnd = 7;
            if(engine.mediaench.initState >= 5) {
              if(engine.logVerbosity>=4) logNatEvent( 4 , "EVENT,mediaench upnp ok "+PhoneCore.intToStr(engine.mediaench.initState)+" "+PhoneCore.intToStr(Mediaench.upnpStatus));
              if(failCount>0) engine.setSettingInt("stat_mediaenchfailcount", 0);
            } else {
              if(engine.logVerbosity>=4) logNatEvent( 4 , "EVENT,mediaench upnp fail "+PhoneCore.intToStr(engine.mediaench.initState)+" "+PhoneCore.intToStr(Mediaench.upnpStatus));
              
              if(failCount<7) {
                engine.setSettingInt("stat_mediaenchfailcount", failCount + 1);
              }
            }
          }
        } catch (Throwable e) { engine.logException( 2 , "upnp nat inin ("+PhoneCore.intToStr(bnd)+")", e);}
        // Failures in the UPnP step are only logged; the probe goes on with the bound socket.
        bnd = 8;
        // The request is a fixed three-character text. Replies go into a 1600-byte buffer, and
        // those longer than 1550 bytes are ignored below.
        byte bufferTX[] = PhoneCore.stringToBytes("GG2");
        byte bufferRX[] = new byte[1600];
        InetAddress addr = null;
        DatagramPacket RXPacket = null;
        
        long tsws = PhoneCore.now();
        int gotRXCount = 0;
        // Each receive waits at most 1.2 s, so a round without a reply lasts about that long.
        client.setSoTimeout(1200);
        int maxloop = 0;
        // rxOk stays false until a non-empty reply of acceptable length arrives; if it stays
        // false, natCheckFailed is set at the end.
        rxOk = false;
        // oldAddress holds the sender of the first accepted reply, and oldmappedAddress the
        // ip:port it reported. A later reply from a different sender is compared against them.
        String oldAddress = "";
        int detectSameCount = 0;
        String oldmappedAddress="";
        // With no configured server, a host under the server domain is resolved. If the result is
        // not an IP literal, a fixed fallback address is used.
        if(engine.stunServer.length()<1) {
          engine.stunServer = engine.resolveHost( "mnt." + engine.serverDomain );
          if(! engine.isIpAddress( engine.stunServer )) engine.stunServer = "203.0.113.180";
        }
        bnd = 9;
        // At most five send/receive rounds. The loop also ends on cancel, engine stop, 10 s in
        // total, a deciding reply, or when nothing more needs to be sent.
        for(int i = 0; i < 5; i++) { // send to the stun servers and receive the answers
          bnd = 10;
          if(fWantToStop_NatCheck==true) break;
          // Configured hosts take priority. host1 is queried in every round, and host2 too if it
          // is set. A host:port spec is split and written back to the static fields, so later
          // rounds see the bare host.
          if(PhoneCore.stunHost1.length()>1) {
            bnd = 11;
            if(engine.hasPort(PhoneCore.stunHost1)) {
              PhoneCore.stunPort1 = engine.extractPort( PhoneCore.stunHost1 , PhoneCore.stunPort1 );
              PhoneCore.stunHost1 = engine.stripPort( PhoneCore.stunHost1 );
            }
            addr = InetAddress.getByName( PhoneCore.stunHost1 );
            client.send( new DatagramPacket(bufferTX, bufferTX.length,addr,PhoneCore.stunPort1) ); // ask stun server for the external address and port
            bnd = 12;
            if(PhoneCore.stunHost2.length()>1) {
              if(engine.hasPort(PhoneCore.stunHost2)) {
                PhoneCore.stunPort2 = engine.extractPort( PhoneCore.stunHost2 , PhoneCore.stunPort2 );
                PhoneCore.stunHost2 = engine.stripPort( PhoneCore.stunHost2 );
              }
              addr = InetAddress.getByName( PhoneCore.stunHost2 );
              client.send( new DatagramPacket(bufferTX, bufferTX.length,addr,PhoneCore.stunPort2) );
              bnd = 13;
            }
          }
          else {
            // Server one gets a request on stunPort1 unless oldAddress equals engine.stunServer.
            // Server two gets one on stunPort2 unless the first accepted reply came from its
            // fallback address; in that case, from the third round on, server one is asked on
            // stunPort2 instead. If nothing was sent, the loop ends.
            bnd = 14;
            boolean fSend = false;
            String stunIp = engine.resolveHost( engine.stunServer );
            if(fWantToStop_NatCheck==true) break;
            bnd = 1401;
            if(! engine.isIpAddress( stunIp )) stunIp = "203.0.113.180";
            bnd = 1402;
            if(!oldAddress.equals(engine.stunServer)) {
              bnd = 1408;
              fSend = true;
              addr = InetAddress.getByName( stunIp );
              bnd = 1409;
              if(addr==null) bnd = 1423;
              client.send( new DatagramPacket(bufferTX, bufferTX.length,addr,PhoneCore.stunPort1) ); // ask stun server for the external address and port
            }
            bnd = 1403;
            String serverIp = engine.resolveHost("stun2.example");
            if(fWantToStop_NatCheck==true) break;
            bnd = 1404;
            if(! engine.isIpAddress( serverIp )) serverIp = "203.0.113.179";
            bnd = 1405;
            if(!oldAddress.equals( "203.0.113.179" )) {
              fSend = true;
              bnd = 1406;
              addr = InetAddress.getByName( serverIp );
              bnd = 1410;
              if(addr==null) bnd = 1421;
              client.send( new DatagramPacket(bufferTX, bufferTX.length,addr,PhoneCore.stunPort2) );
            } else {
              if(i>1) {
                if(!oldAddress.equals( "203.0.113.180" )) {
                  fSend = true;
                  bnd = 1407;
                  addr = InetAddress.getByName( stunIp );
                  bnd = 1411;
                  if(addr==null) bnd = 1422;
                  client.send( new DatagramPacket(bufferTX, bufferTX.length,addr,PhoneCore.stunPort2) );
                }
              }
            }
            bnd = 15;
            if(fSend==false) break;
          }
          if(fWantToStop_NatCheck==true) break;
          bnd = 16;
          RXPacket = null;
          try {
            RXPacket = new DatagramPacket( bufferRX, bufferRX.length);
            client.receive( RXPacket ); // get a packet back from the server - find out the external port number
          } catch (Throwable e) { RXPacket = null; }
          if(fWantToStop_NatCheck==true || engine.isStopping==true || PhoneCore.now()-tsws > 10000) { // break if tooo long, 10sec something is wrong
            break;
          }
          if(RXPacket!=null) {
            bnd = 17;
            // Any non-empty datagram, even one that is not a valid answer, refreshes lastRxTime
            // and resets rxFailCount.
            if(RXPacket.getLength()>0) {
              engine.lastRxTime = PhoneCore.now();
              engine.rxFailCount = 0;
            }
            if(RXPacket.getLength()<=1550) {
              // Empty datagrams are skipped, and the loop ends once 5 s have passed.
              if(RXPacket.getLength()<1) {
                if(PhoneCore.now()-tsws > 5000) {
                  break;
                }
                PhoneCore.sleep( 1 );
              } else {
                bnd = 18;
                rxOk = true;
                String fromAddress = engine.toAddressString( RXPacket.getAddress() );
                int fromPort = RXPacket.getPort();
                String answer = PhoneCore.bytesToText(RXPacket.getData(), 0, RXPacket.getLength() );
                bnd = 19;
                // The expected reply has ' is ', then the ip text up to ':', then the port up to
                // ';', then optional parameters. For example, '... is <ip>:40000;' yields port
                // 40000.
                if(answer.indexOf(" is ")>0) {
                  bnd = 20;
                  String msg = answer.substring(answer.indexOf(" is ")+4);
                  String ipText = msg.substring(0,msg.indexOf(':'));
                  String portText = msg.substring(msg.indexOf(':')+1,msg.indexOf(';'));
                  // param
                  bnd = 21;
                  // An optional k1 field between ';k1= ' and ';k2=' is passed to decodeKey and
                  // split at '-'. Only years 2021–2069 and months 0–13 are accepted; they set
                  // keyYear and keyMonth and an expiry of now plus getConfigInt(5, 186) seconds.
                  // Parse errors are ignored.
                  if(msg.indexOf(";k1= ")>0) {
                    try {
                      String k = msg.substring(msg.indexOf(";k1= ")+5,msg.indexOf(";k2="));
                      k = engine.decodeKey(k);
                      int y = PhoneCore.parseInt( k.substring(0,k.indexOf('-')) , 0 );
                      int m = PhoneCore.parseInt( k.substring(k.indexOf('-')+1) , 99 );
                      if(y>2020 && y<2070) {
                        if(m>=0 && m<14) {
                          engine.keyYear = y;
                          engine.keyMonth = m;
                          engine.keyExpiry = PhoneCore.now() + 1000*engine.getConfigInt( 5 , 186 );
                        }
                      }
                    } catch (Throwable e) {}
                  }
                  bnd = 22;
                  String mappedIp = engine.normalizeAddress(ipText,10,false);
                  int mappedPort = PhoneCore.parseInt(portText,0);
                  bnd = 23;
                  // Only a positive port and a public IP literal count; loopback and private
                  // addresses are dropped, so a reply echoing a LAN address changes nothing.
                  if(mappedPort>0 && mappedIp.length()>3) {
                    if(engine.isIpAddress(mappedIp)) {
                      if(engine.isLoopbackAddress(mappedIp)==false) {
                        if(engine.isPrivateAddress(mappedIp)==false) {
                          bnd = 24;
                          gotRXCount++;
                          engine.stunMappedAddress = mappedIp;
                          engine.stunMappedPort = mappedPort;
                          engine.addOwnAddress( mappedIp );
                          if(engine.logVerbosity>=6) logNatEvent( 6 , "EVENT,stun answer received for local: "+engine.formatAddress( engine.getLocalIp() , port )+" as extern: " + engine.formatAddress( mappedIp , mappedPort )+" from server: "+engine.formatAddress( fromAddress , fromPort ));
                          else if(engine.logVerbosity>=5) logNatEvent( 5 , "EVENT,stun answer received for local: "+engine.formatAddress( engine.getLocalIp() , port )+" as extern: " + engine.formatAddress( mappedIp , mappedPort )+" from server port: " + PhoneCore.intToStr( fromPort ));
                          bnd = 25;
                          // Mode 0 or below stops at the first valid reply. Modes 1 and 3 stop
                          // when the mapped port differs from the local port, for example local
                          // 16102 mapped to 40000, which sets natMatch to 0 and clears
                          // natTraversalFlag if it was 1. Mode 2 and modes 4 and up go on to the
                          // comparisons below.
                          if(PhoneCore.natDetectMode<=0 || (PhoneCore.natDetectMode!=2 && PhoneCore.natDetectMode<4 && mappedPort!=port)) {
                            if(mappedPort!=port) {
                              if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat not simmetric. local: "+engine.formatAddress( engine.getLocalIp() , port )+" public: "+engine.formatAddress( mappedIp , mappedPort ) + " oldchanged: "+engine.formatAddress( engine.publicAddress , engine.publicPort ));
                              engine.natMatch = 0;
                              if(PhoneCore.natTraversalFlag==1) {
                                PhoneCore.natTraversalFlag = 0;
                              }
                              break;
                            }
                            if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat skip stun detect");
                            break; // skip mapport test if total symetric
                          }
                          bnd = 26;
                          // The reply equals the known public address and port. natMatch becomes 2
                          // when a second, different server confirmed the same mapping and either
                          // the port is unchanged or the mode is 2. Mode 3 with an unchanged port
                          // also gives 2, and mode 4 or more gives 1; otherwise natMatch is left
                          // as it was. The loop continues.
                          if(mappedPort==engine.publicPort &&  mappedIp.equalsIgnoreCase( engine.publicAddress)) {
                            if(mappedPort==port && oldAddress.length()>0 && !oldAddress.equals(fromAddress) && oldmappedAddress.equals(engine.formatAddress( mappedIp , mappedPort ))) {
                              engine.natMatch = 2;// match if changes at mappserver even if other than first blocked. also for the mapport changed
                            }
                            else if(PhoneCore.natDetectMode==2 && oldAddress.length()>0 && !oldAddress.equals(fromAddress) && oldmappedAddress.equals(engine.formatAddress( mappedIp , mappedPort ))) {
                              engine.natMatch = 2;// match if changes at mappserver even if other than first blocked
                            }
                            else if(PhoneCore.natDetectMode==3 && mappedPort==port) engine.natMatch = 2;// mapport
                            else if(PhoneCore.natDetectMode>=4) engine.natMatch = 1;
                            if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,stun addr is same as already changed addr: "+engine.formatAddress( engine.publicAddress , engine.publicPort )+" match: "+ PhoneCore.intToStr(engine.natMatch));
                          } else if(PhoneCore.natDetectMode>=3 || (oldAddress.length()>0 && !oldAddress.equals(fromAddress) && oldmappedAddress.equals(engine.formatAddress( mappedIp , mappedPort )))) {
                            bnd = 27;
                            boolean fChanged = false;
                            // An empty publicAddress and publicPort are filled from the mapping,
                            // with copies in the saved fields. The port is taken only in mode 2,
                            // in modes 4 and up, or when the bound port is rtpPort.
                            if(engine.publicAddress.length()<3) {
                              engine.savedPublicAddress = mappedIp;// save old
                              engine.publicAddress = mappedIp;
                              fChanged = true;
                            }
                            if(engine.publicPort<3 && (PhoneCore.natDetectMode==2 || PhoneCore.natDetectMode>=4 || port==engine.rtpPort)) {
                              engine.savedPublicPort = mappedPort;
                              engine.publicPort = mappedPort;
                              fChanged = true;
                            }
                            // natMatch is 1 when the mapped IP equals publicAddress, and is raised
                            // to 2 when a second server confirmed the mapping and the port is
                            // unchanged or equals publicPort.
                            if(mappedIp.equalsIgnoreCase( engine.publicAddress )) {//only if no change
                              engine.natMatch = 1;
                              if((mappedPort==port || engine.publicPort==mappedPort) && oldAddress.length()>0 && !oldAddress.equals(fromAddress) && oldmappedAddress.equals(engine.formatAddress( mappedIp , mappedPort ))) {
                                engine.natMatch = 2;// match if changes at mappserver even if other than first blocked. also for the mapport changed
                              }
                            }
                            if(engine.randomLocalPort==false) engine.natCheckPort = port;
                            bnd = 28;
                            engine.addOwnAddress( mappedIp );
                            engine.addOwnAddress( engine.formatAddress( mappedIp , mappedPort ) );
                            if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat detected public: "+engine.formatAddress( mappedIp , mappedPort ) + " match: "+ PhoneCore.intToStr(engine.natMatch) +" private: "+engine.formatAddress( engine.getLocalIp() , port )+" public: "+engine.formatAddress( engine.publicAddress , engine.publicPort ));
                            break;// success exit
                          }
                          else if(PhoneCore.natDetectMode>=4) {
                            bnd = 29;
                            boolean fChanged = false;
                            if(engine.publicAddress.length()<4) {
                              engine.savedPublicAddress = mappedIp;// save old
                              engine.publicAddress = mappedIp;
                              fChanged = true;
                              engine.addOwnAddress( mappedIp );
                            }
                            if(PhoneCore.natDetectMode>=5) {
                              if(engine.publicPort<4) {
                                engine.savedPublicPort = mappedPort;
                                engine.publicPort = mappedPort;
                                fChanged = true;
                              }
                            }
                            if(mappedIp.equalsIgnoreCase( engine.publicAddress )) { // if no change
                              engine.natMatch = 1;
                            }
                          }
                          else if(oldmappedAddress.length()>0 && !oldmappedAddress.equals(engine.formatAddress( mappedIp , mappedPort ))) {
                            bnd = 30;
                            if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat not stable. local: "+engine.formatAddress( engine.getLocalIp() , port )+" public: "+engine.formatAddress( mappedIp , mappedPort ) + " oldchanged: "+engine.formatAddress( engine.publicAddress , engine.publicPort ));
                            engine.natMatch = 0;
                            if(PhoneCore.natTraversalFlag==1) {
                              PhoneCore.natTraversalFlag = 0;
                            }
                            break;
                          }
                          
                          bnd = 31;
                          // Otherwise this reply becomes the reference, and the next round queries
                          // again and compares.
                          oldAddress = fromAddress;
                          oldmappedAddress = engine.formatAddress( mappedIp , mappedPort );
                          if(engine.logVerbosity>=3) logNatEvent( 3 , "EVENT,udp nat from first server "+ oldmappedAddress);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // The loop ended by a decision, a timeout or running out of rounds: state 2, and
        // natBindPort back to -12.
        engine.natCheckState = 2;
        engine.natBindPort = -12;
      } catch (Throwable e) {
        if(engine!=null) engine.logException( 2 , "udp nat in ("+PhoneCore.intToStr(bnd)+") ", e);
        // Access-denied errors, recognised by message text, set engine.accessDenied unless the
        // failure followed a cancel.
        if(fWantToStop_NatCheck==false) {
          // save failure
          if(engine!=null) {
            if(e!=null) {
              if(e.getMessage()!=null) {
                if(e.getMessage().indexOf("cess deni")>0) {
                  // access denied message
                  engine.accessDenied = true;
                }
              }
            }
          }
        }
      }
      // Closes the socket after both normal and failed probes.
      if(client!=null) {
        client.close();
        client = null;
      }
    } catch (Throwable e) {
      if(engine!=null) engine.logException( 2 , "udp nat ex ", e);
    }
    // rxOk starts true and is set false only just before the send loop. A failure before that
    // point therefore does not set natCheckFailed.
    if(rxOk==false) { // no answer received
      try {
        if(engine!=null) {
          engine.natCheckFailed = true;
          engine.natBindPort = -12;
        }
      } catch (Throwable e) { }
    }
    
  }
    
}
