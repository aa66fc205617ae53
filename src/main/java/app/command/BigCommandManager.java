package app.command;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * I comandi lunghi possono essere suddivisi in sub-comandi e trasmessi su piu' pacchetti.
 * Questa classe ricostruisce il comando unendo i pacchetti ricevuti dallo stesso mittente.
 */


public class BigCommandManager {



  public BigCommandManager(){

  }

  private boolean debug = false;
  /**
   * Holds one partial command per sender. A new series from the same sender merges into the stored
   * one until removeCommand is called.
   */
  private Hashtable commands = new Hashtable();

  /**
   * Returns true only when a packet merged into a stored one carries a negative Frag-uid. The
   * first packet from a sender is stored whole and returns false, even with a negative Frag-uid.
   */
  public boolean addMessage(DmCommand command) throws ProtocolException{
    boolean ultimo=false;
    String key = command.getSender();
    DmCommand old = (DmCommand)commands.get(key);
    if(old == null){
      if(debug)
        System.out.println("BigCmdMg: primo pacchetto di una serie Mittente = "+key);
      commands.put(key, command);
    }
    else{
      if(debug)
        System.out.println("BigCmdMg: ennesimo pacchetto ...Mittente = "+key);
      String chiave,valore;
      Enumeration e = command.getParameters().elements();
      while(e.hasMoreElements()){  // Ciclo sui parametri, che non devono essere nulli
        String[] param = (String[]) e.nextElement();
        chiave = param[0];
        valore = param[1];
        // Parameters already handled in this packet stay merged into old when a later one throws.
        if(chiave==null)
          throw new ProtocolException("BigCmdMg: Parametro nullo");
        if(valore==null)
          throw new ProtocolException("BigCmdMg: Parametro "+chiave+" ha valore nullo");
        if(debug)
          System.out.println("BigCmdMg: Chiave = "+chiave+" Valore = "+valore+"Mittente = "+key);
        // Skippo i parametri che servono per il merge dei pacchetti
        if(!chiave.equals("Frag-uid") && !chiave.equals("ID") && !chiave.equals("Reference"))
          old.addParameter(chiave,valore);
        // Pacchetto con Frag-uid negativo, conclude il comando
        if(chiave.equals("Frag-uid") && (new Integer(valore)).intValue() < 0)
          ultimo=true;
      }
      String extra_old = old.getExtraInfo();
      String extra_new = command.getExtraInfo();
      // Extra info is appended in arrival order, not sorted by Frag-uid.
      if(extra_new !=null && extra_old==null){
        if(debug)
          System.out.println("BigCmdMgr: VAlorizzo extra (..che era vuoto) : "+extra_old);
        // Il frammento e' una sottostringa esatta del testo: niente trim, gli spazi al taglio restano
        extra_old= extra_new;
      }
      else if(extra_new!=null && extra_old!=null){
        if(debug)
          System.out.println("BigCmdMgr: Aggiungo porzione di extra : "+extra_new);
        // Sottostringa esatta anche qui: un trim perderebbe gli spazi al taglio
        extra_old=extra_old+extra_new;
      }
      old.setExtraInfo(extra_old);  // extra_old conterrà il nuovo contenuto fuso
    }
    return ultimo;
  }

  /**
   * Restituisco il comando riassemblato del mittente.
   */
  public DmCommand getCommand(String sender) {
    return (DmCommand)commands.get(sender);
  }

  /**
   * Must follow the last fragment, or the next series from this sender merges into the old
   * command.
   */
  public void removeCommand(String sender) {
    commands.remove(sender);
  }
}
