/*
 * Tests whether a TCP connection can be made through a SOCKS proxy by connecting to a configured
 * target, writing one line and logging the reply. Both addresses come from settings read through
 * the PhoneCore logger, which also receives each step as a log event. Any failure inside the test
 * is logged as an exception. After that the streams and socket are closed and the fields reset to
 * null, so the same object can run the test again.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class ProxyTester {
  Socket mediasocket=null;
  InputStream mediaInput=null;
  OutputStream mediaOutput=null;
  PhoneCore logger=null;

  public ProxyTester(PhoneCore aLogger) {
    logger=aLogger;
  }

  /**
   * Opens a TCP connection through a SOCKS proxy (proxytestsocks) to a host (proxytesttarget),
   * sends one request line and logs up to 1000 bytes of reply.
   */
  public void runProxyTest() {
    try {
      logger.log(5,"EVENT,proxytest...");
      // target and SOCKS proxy as host:port from the settings; the built-in ones are the defaults
      String target=logger.getParam("proxytesttarget","203.0.113.50:9200");
      String hostURL=logger.stripPort(target);
      int port=logger.extractPort(target,9200);
      String socks=logger.getParam("proxytestsocks","192.168.154.132:1080");
      String tunnelHost=logger.stripPort(socks);int tunnelPort=logger.extractPort(socks,1080);
      String tunnelHeader="request_text\r\n";
      InetSocketAddress tunnelSockaddr=new InetSocketAddress(tunnelHost, tunnelPort);
      logger.log(5,"EVENT,create proxy...");
      Proxy tunnelproxy=new Proxy(Proxy.Type.SOCKS,tunnelSockaddr);
      logger.log(5,"EVENT,create socket...");
      mediasocket=new Socket(tunnelproxy);
      logger.log(5,"EVENT,connect...");
      // connect waits at most 10000 ms before it fails.
      mediasocket.connect(new InetSocketAddress(hostURL,port),10000);
      logger.log(5,"EVENT,get input stream...");
      mediaInput=mediasocket.getInputStream();
      logger.log(5,"EVENT,get output stream...");
      mediaOutput=mediasocket.getOutputStream();
      logger.log(5,"EVENT,write...");
      // getBytes uses the platform charset; the header is plain ASCII, so its byte count equals
      // its length.
      mediaOutput.write(tunnelHeader.getBytes(),0,tunnelHeader.length());
      logger.log(5,"EVENT,read...");
      byte[] resp=new byte[1024];
      // One read returns what has arrived so far, at most 1000 bytes; a longer reply is cut off,
      // -1 means the peer closed, and with no timeout set the call can block.
      int readb1=mediaInput.read(resp,0,1000);
      if (readb1>0) {
        logger.log(5,"EVENT,"+"read "+new String(resp,0,readb1));
      }
      else logger.log(5,"EVENT,no answer");
    }
    catch (Throwable e) {
      logger.logException(3,"ttunnelinit",e);
    }

    // Closing runs whether or not the test failed; each close has its own catch, so one failure
    // does not skip the rest.
    if (mediaInput!=null) try {
      mediaInput.close();
    }
    catch (Throwable e) {
    };if (mediaOutput!=null) try {
      mediaOutput.close();
    }
    catch (Throwable e) {
    };if (mediasocket!=null) try {
      mediasocket.close();
    }catch (Throwable e) {}
    mediasocket=null;mediaInput=null;mediaOutput=null;
  }

}
