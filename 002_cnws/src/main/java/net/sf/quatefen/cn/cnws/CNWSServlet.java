/*
 * Relays binary messages between WebSocket clients who have each registered an account name. A
 * connection's first text message sets its account name. After that, each binary frame is
 * deserialized as a CNWSServletPacket, and its payload is forwarded to the connected client whose
 * account matches the packet's account. All connections share the static clients set, so lookups
 * and getConnectedUsers see every open socket. connectionCount is reassigned to the set's size
 * after each add or remove.
 */
package net.sf.quatefen.cn.cnws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import net.sf.quatefen.cn.CNUtil;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

@WebServlet(name="CNWSServlet",
   urlPatterns={"/ws"} )
public class CNWSServlet extends WebSocketServlet{
   private final static long serialVersionUID = 1L;
   // Shared by all connections. CopyOnWriteArraySet lets the handlers iterate over it while other
   // sockets open or close, without a ConcurrentModificationException.
   private final static Set<CNWSServletWebSocket> clients=new CopyOnWriteArraySet<>();

   // Only changed by assigning clients.size() after an add or remove.
   public static int connectionCount=0;
   // Each handshake gets its own socket object; request and protocol are not consulted.
   public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
      return new CNWSServletWebSocket();
   }
   // Wraps account and data in a packet and hands it to CNUtil.serialize; the binary handler reads
   // the target account from such a packet.
   static byte[] createCNWSPacketData(String account,byte data[]){
      CNWSServletPacket packet=new CNWSServletPacket();
      packet.account=account;
      packet.data=data;
      return CNUtil.serialize(packet);
   }
   // A socket that has not yet sent its account text adds a null entry here.
   public static String[] getConnectedUsers(){
      ArrayList<String> ret=new ArrayList<>();
      for (CNWSServletWebSocket ws:clients){
         ret.add(ws.account);
      }
      return ret.toArray(new String[0]);
   }
   // Non-static inner class; account stays null until the first text message arrives.
   class CNWSServletWebSocket implements WebSocket.OnTextMessage,WebSocket.OnBinaryMessage{
      WebSocket.Connection connection;
      String account=null;

      public void onOpen(WebSocket.Connection con) {
         this.connection =con;
         clients.add(this);
         CNWSServlet.connectionCount=clients.size();
         System.out.println("CNWSServletWebSocket.onOpen:"+CNWSServlet.connectionCount);
      }
      public void onClose(int closeCode, String message) {
         clients.remove(this);
         CNWSServlet.connectionCount=clients.size();
         System.out.println("CNWSServletWebSocket.onClose(connectionCount):"+CNWSServlet.connectionCount);
         System.out.println("CNWSServletWebSocket.onClose(closeCode):"+closeCode);
         System.out.println("CNWSServletWebSocket.onClose(message):"+message);
      }
      public void onMessage(String msg) {
         //登録の場合
         System.out.println("CNWSServletWebSocket.onMessage(text)1:"+CNWSServlet.connectionCount);
         // Once an account is set, further text messages are ignored.
         if (account!=null){
            return;
         }
         //既に登録を始めている場合(同じアカウントのログインを許可しない)
         for (CNWSServletWebSocket client : clients) { 
            if (client.account==null){
               continue;
            }
            if (client.account.equals(msg)){
               connection.close(0, "duplicate connection!");
               clients.remove(this);
               CNWSServlet.connectionCount=clients.size();
               System.out.println("CNWSServletWebSocket.onMessage(text)2:"+CNWSServlet.connectionCount);
               break;
            }
         }
         account=msg;
         System.out.println("CNWSServletWebSocket.onMessage(text)3:"+CNWSServlet.connectionCount);
      }
      public void onMessage(byte[] data, int offset, int length){
         System.out.println("CNWSServletWebSocket.onMessage(binary)1:"+CNWSServlet.connectionCount);
         try{
            // Reads only the offset/length slice of the frame buffer.
            ByteArrayInputStream bais=new ByteArrayInputStream(data, offset, length);
            ObjectInputStream ois=new ObjectInputStream(bais){
               @Override
               protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
                  String name=desc.getName();
                  if (!name.equals(CNWSServletPacket.class.getName()) && !name.equals(byte[].class.getName())){
                     throw new InvalidClassException(name, "unexpected class");
                  }
                  return super.resolveClass(desc);
               }
            };
            CNWSServletPacket packet=(CNWSServletPacket)ois.readObject();
            boolean sent=false;
            // Delivers to the first registered client whose account equals packet.account. Only
            // packet.data is sent on, not the wrapper.
            for (CNWSServletWebSocket client : clients) {
               if (client.account==null){
                  continue;
               }
               if (client.account.equals(packet.account)){
                  client.send(packet.data);
                  sent=true;
                  break;
               }
            }
            // No registered client matched, so the sender gets a text error.
            if (!sent){
               this.send("can not send!!!");
            }
            System.out.println("CNWSServletWebSocket.onMessage(binary)2:"+packet.account);
         }
         catch(Exception ex){
            ex.printStackTrace();
            try{
               this.send("can not send!!!");
            }
            catch(IOException e){
               e.printStackTrace();
            }
            System.out.println("CNWSServletWebSocket.onMessage(binary)3:");
         }
      }
      public void send(String msg) throws IOException{
         connection.sendMessage(msg);
         System.out.println("CNWSServletWebSocket.send(text):"+CNWSServlet.connectionCount);
      }
      public void send(byte[] data)throws IOException{
         // Sends the whole array as one binary frame.
         connection.sendMessage(data,0,data.length);
         System.out.println("CNWSServletWebSocket.send(binary):"+CNWSServlet.connectionCount);
      }
   }
}
