/*
 * Provides two listeners that each bind TCP port 843 and loop forever accepting connections.
 * redirectPort closes every accepted socket at once without writing anything. main prints its
 * first argument, or an empty line if there is none, and then calls redirectPort.
 * startPolicyServer instead sends each client a cross-domain policy XML that allows any domain to
 * reach Const.localListenPort, then closes the connection.
 */
package com.seltador;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/*
 * This class is used to handle compatibility of viewer to browsers 
 */
public class PolicyServer  {

    public static void main(String args[]) {
    	System.out.println(args.length > 0 ? args[0] : "");
    	redirectPort();
    }
   
    public static void redirectPort(){
    	 ServerSocket serverSocket = null;
         
     
         try {
             // A bind or accept failure prints the stack trace and returns; an exception is the
             // only way out of the loop.
             serverSocket = new ServerSocket(843);
             for (;;) {
                 System.out.println("Started...");
                 serverSocket.accept().close();
             }
             
         } catch (Exception e) {
             e.printStackTrace();
             return;
         }
    }
    
    public static void startPolicyServer() {
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        PrintWriter out = null;
        
    
        try {
            // Unlike redirectPort, a bind or accept failure here ends the whole JVM with exit
            // status -1.
            serverSocket = new ServerSocket(843);
            for (;;) {
                System.out.println("Started...");
                clientSocket = serverSocket.accept();
                out = new PrintWriter(clientSocket. getOutputStream(), true);
                // With the default localListenPort of 5910, the policy grants to-ports="5910".
                String policy = "<cross-domain-policy>\n" +
                                  "<allow-access-from domain=\"*\" to-ports=\"" + Const.localListenPort + "\"/>\n" +
                                 "</cross-domain-policy>";
                out.print(policy);
                out.flush();
                
                // Close errors are caught inside the loop, so a failure while closing one client
                // does not stop the server.
                try{
                	out.close();
                	clientSocket.close();
                }catch(Exception e){
                	e.printStackTrace();
                }
            }
            
        } catch (Exception e) {
            System.out.println("Could not listen on port: 843");
            System.exit(-1);
        }
    }
}
