package app.command;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Comando di controllo del protocollo, con parametri ed eventuali extra info.
 */


public class DmCommand {

  private  String command;
  private Vector parameters = new Vector();
  private String sender;
  private String extraInfo = null;
  /**
   * ISO-8859-1 maps each byte to one char, so string lengths equal byte counts. The size checks
   * and skipBytes rely on this.
   */
  private static String charset="ISO-8859-1";
  /**
   * Position of the last getParameter hit, where the next search starts.
   */
  private int searchIndex=0;
  final int MAX_SIZE=1400;
  private static boolean debug=false;


  /**
   * The packet holds a command line, a decimal length line, "name: value" lines, an empty line,
   * then extra info. Returns null for a non-final fragment and the merged command after the last
   * one. A non-numeric length line throws NumberFormatException, not ProtocolException.
   */
  public static DmCommand parse(String sender, byte[] message, BigCommandManager bcm) throws ProtocolException {
    DmCommand cmd = new DmCommand();
    int gialletti=0,msgLen;
    // Corpo ancora da leggere
    byte[] body = message;
    cmd.setSender(sender);
    // Prima riga del msg, Comando
    String command = readLine(body);
    // setCommand trims, but the skip below uses the untrimmed line length.
    cmd.setCommand(command);
    // Elimino la prima riga di command
    body = skipBytes(body,command.length()+1);
    // Seconda riga del msg, dimensione lista parametri
    String temp = readLine(body);
    msgLen = (new Integer(temp)).intValue();
    // Elimino la seconda riga di msgLen
    body = skipBytes(body,temp.length()+1);
    // The declared length is one more than the parameter lines, blank line and extra info, so
    // counting starts at 1. Example: "A: b\n", a blank line and "xyz" give 1+5+1+3 = 10, the value
    // toPackets writes.
    gialletti = 1;
    // Ora ho la lista dei parametri
    if(debug)
      System.out.println("msgLen (lista parametri): "+msgLen);
    while(true){
      // readLine returns "" for an empty body, so a body that ends before the blank line also ends
      // the list.
      temp = readLine(body);
      // Il corpo termina con una riga vuota.
      if(temp.equals(""))
        // il corpo (lista di parametri) e' terminato.
        break;
      if(debug)
        System.out.println("Linea parametro :"+temp);
      // Cerco il separatore tra nome e valore.
      int pos = temp.indexOf(": ");
      if(pos == -1)
        throw new ProtocolException("parseMessage.1: delimitatore (: ) non presente");
      String nome = temp.substring(0,pos).trim();
      if (nome.equals(""))
        throw new ProtocolException("parseMessage.2: Parametro non presente");
      // Values are trimmed, so leading and trailing spaces of a value are lost.
      String valore = temp.substring(pos+1).trim();
      cmd.addParameter(nome,valore);
      // Elimino la riga del parametro
      body = skipBytes(body,temp.length()+1);
      gialletti += temp.length()+1;
      // Verifico che i byte letti non superino la dimensione dichiarata nel corpo.
      if(gialletti > msgLen)
        throw new ProtocolException("parseMessage.3: Dimensione msg errata : msgLen = "+msgLen+ " gialetti = "+gialletti);
    }
    // Conto la riga vuota che chiude la lista dei parametri
    gialletti +=1;
    // skipBytes clamps to an empty array, so a missing byte here does not throw.
    body = skipBytes(body,1);
    if(debug)
      System.out.println("letti: "+gialletti);
    // Se restano byte dichiarati dopo la lista dei parametri, sono extra info
    if(gialletti < msgLen){
      // Leggiamo le extra info
      String extraStr = new String(body, java.nio.charset.Charset.forName(charset));
      // Troppo grande la dichiarazione ?!?
      if(extraStr.length()+gialletti>msgLen)
        throw new ProtocolException("parseMessage.4: Dimensione msg errata : msgLen = "+msgLen+" gialetti = "+gialletti+" dim.ne extra info = "+extraStr.length());
      // Extra info is kept untrimmed so merged fragments keep the spaces at the cut. Fewer bytes
      // than declared pass; only a surplus throws.
      cmd.setExtraInfo(extraStr);
    }
    else
      cmd.setExtraInfo(null);
    // Se e' un pezzo di un comando gigantesco, provvedo alla fusione
    if(cmd.isMultiPart()){
      // E' un pacchetto di comando gigantesco
      if(debug)
        System.out.println("parseMessage: E' un pacchetto multiplo");
      // true se e' l'ultimo pezzo (frag_uid negativo)
      if(bcm.addMessage(cmd)){
        // The stored first packet holds the merged parameters, including its own Frag-uid and ID
        // or Reference.
        cmd = bcm.getCommand(sender);
        if(cmd == null)
          System.out.println("parseMessage.5: Cmd non trovato, Mitt = "+sender);
        else{
          // Il comando e' stato ricevuto correttamente, facciamo un trace
          if(debug){
            if(debug)System.out.println("parseMessage: Ultimo pacchetto  della serie");
            String chiave,valore;
            Enumeration e = cmd.getParameters().elements();
            while(e.hasMoreElements()){  // Ciclo su tutti i parametri del comando
              String[] param = (String[]) e.nextElement();
              chiave = param[0];
              valore = param[1];
              if(debug)System.out.println("Chiave = "+chiave+" Valore = "+valore);
            }
          }
          // tolgo dalla lista di quelli con frag
          bcm.removeCommand(sender);
        }
      }
      else{
        if(debug)
          System.out.println("parseMessage: NON e' ultimo pacchetto della serie");
        // null tells the caller to wait for more fragments.
        cmd = null;
      }
    }
    return cmd;
  }

  /**
   * Returns a new array without the first bytes; skipping past the end yields an empty array.
   */
  private static byte[] skipBytes(byte[] array,int bytes){
    int dim = array.length - bytes;
    if(dim < 0)
      dim = 0;
    byte[] rest = new byte[dim];
    if(dim>0)
      System.arraycopy(array,bytes,rest,0,dim);
    return rest;
  }

  /**
   * Returns the line without its '\n'; a '\r' stays in the string. Throws when no '\n' follows.
   */
  private static String readLine(byte[] array) throws ProtocolException{
    int pos;
    if(array== null || array.length<=0)
      return "";
    // Trovo l'a-capo
    for(pos=0;pos<array.length && array[pos]!='\n';pos++){} // array e' un array di byte terminato da un "a capo";
    if(pos >= array.length)
      throw new ProtocolException("getline: a capo non presente");
    byte[] aux = new byte[pos];
    // Trasferisco il contenuto
    for(int i=0;i<pos;i++)
      aux[i] = array[i];
    try {
      // Lo traformo in stringa
      String cmd=new String(aux,charset);
      // Esco dal metodo passando la stringa al chiamante
      return cmd;
    }
    catch(UnsupportedEncodingException e){
      throw new ProtocolException("getline:UnsupportedEncodingException: "+charset);
    }
  }

  public void setCommand(String command){
    this.command=command.trim();
  }

  public void setExtraInfo(String extra){
    this.extraInfo=extra;
  }

  public void setSender(String sender){
    this.sender=sender;
  }

  public DmCommand(){
  }

  public void addParameter(String key, String value) {

    if (key == null)
    {
      System.out.println("DMCommand:addParameter: chiave nulla - value: <" + value + "> --> Scartato parametro!!");
    }
    String[] vett = new String[2];
    // Agevola la gestione dei parametri nulli
    if(value == null)
      value="";
    // A null value is stored as "", so a present key never yields a null value.
    vett[0] = key;
    vett[1] = value;
    parameters.addElement(vett);
  }

  /**
   * The search resumes at the last hit and then wraps. With duplicate keys, the entry returned can
   * depend on earlier lookups.
   */
  public String getParameter(String chiave){
    String vettore[];
    for(int i=searchIndex;i<parameters.size();i++){
      vettore = (String[])parameters.elementAt(i);
      if(vettore[0].equals(chiave)){
        searchIndex=i;
        return vettore[1];
      }
    }
    for(int i=0;i<parameters.size();i++){
      vettore = (String[])parameters.elementAt(i);
      if(vettore[0].equals(chiave)){
        searchIndex=i;
        return vettore[1];
      }
    }
    return null;
  }

  public String getExtraInfo() {
    return extraInfo;
  }


  public Vector getParameters() {
    return parameters;
  }

  public String getSender() {
    return sender;
  }

  /**
   * Any Frag-uid parameter makes the command multipart, whatever its value.
   */
  public boolean isMultiPart(){
    boolean retVal = false;
    String[] vettore;
    Enumeration e = parameters.elements();
    while(e.hasMoreElements() && retVal==false){  // Ciclo su tutti i parametri del comando
      vettore = (String[]) e.nextElement();
      String cmp = vettore[0];
      if(cmp.equals("Frag-uid"))
        retVal = true;
    }
    return retVal;
  }

  /*
   Byte disponibili per le extra info in un pacchetto
  */
  private int availableBytes(int bodySize,int frag_uid){
    // The 6 leaves room for the two head newlines plus up to four length digits.
    return MAX_SIZE - (command.length()+6+bodySize+fragmentHeader(frag_uid).length());
  }

  /*
   Dato un comando lo suddivide in tanti comandi piu' piccoli
  */
  private Vector splitMessage(){
    // Every packet repeats the ID line, or else the Reference line, which the receiver skips when
    // merging. Frag-uid counts up from 1, and the last packet carries it negated.
    int start=0;
    // primo frag_uid positivo, cresce
    int frag_uid=1;
    Vector messages = new Vector();
    String head = "";
    // Estrae l'id x il pacchetto
    String id = getParameter("ID");
    if(id==null){
      String ref = getParameter("Reference");
      head = "Reference: "+ref+"\n";
    }
    else
      head = "ID: "+id+"\n";
    String bigMsg = head;
    String key,value;
    Enumeration e = parameters.elements();
    while(e.hasMoreElements()){  // Ciclo su tutti i parametri del comando
      String[] param = (String[]) e.nextElement();
      key = param[0];
      value = param[1];
      if(!(key.equals("ID") || key.equals("Reference"))){
        // Se il parametro non entra nel pacchetto corrente, chiudo il pacchetto e ne inizio un altro
        if(needSplit(bigMsg.length(),key,value)){
          // Massima lunghezza campo
          int msgLen = bigMsg.length()+fragmentHeader(frag_uid).length()+2;
          // Costruico la testa
          String msgHead = command+"\n"+msgLen+"\n";
          // Costruisco il messaggio
          String parziale = msgHead + bigMsg +fragmentHeader(frag_uid)+"\n";
          if(debug)
            System.out.println("DMCommand: "+"Pacchetto ( "+frag_uid+" ), "+"SIZE = "+parziale.length()+"PCK = "+parziale);
          // Lo accodo alla lista di ritorno
          messages.addElement(parziale);
          bigMsg = head;
          frag_uid++;
        }
        // Inserisco il parametro
        bigMsg=bigMsg+key+": "+value+"\n";
      }
    }
    // Lista dei parametri chiusa dalla riga vuota
    String paramList = bigMsg+"\n";
    if(debug)
      System.out.println("DMCommand:Lista prima delle extraInfo, Dim = "+paramList.length()+" :"+paramList);
    if(extraInfo!=null){
      // Only the whole extra info is trimmed; the chunks below are cut as exact substrings.
      String extra = extraInfo.trim();
      // Spezzo le extra info su piu' pacchetti, ognuno con la lista dei parametri
      while(extra.length()!=start){
        if(debug)
          System.out.println("DMCommand:extraInfo.length() = "+extra.length());
        int byteAvailable = availableBytes(paramList.length(),frag_uid);
        if(debug)
          System.out.println("DMCommand:byteAvailable = "+byteAvailable);
        // Se la lista dei parametri non lascia spazio alle extra info, va in un pacchetto a se'
        if(byteAvailable <= 0){
          // When the parameters leave no room, they go in a packet of their own. Later packets
          // carry only the head line before their extra info.
          int msgLen = paramList.length()+fragmentHeader(frag_uid).length()+1;
          messages.addElement(command+"\n"+msgLen+"\n"+fragmentHeader(frag_uid)+paramList);
          frag_uid++;
          paramList = head+"\n";
          continue;
        }
        String smallMsg;
        // Se il resto entra nel pacchetto, e' l'ultimo e il frag_uid diventa negativo
        if(byteAvailable >= extra.length()-start){
          smallMsg=extra.substring(start);
          start = extra.length();
          // Negating marks the last fragment. The increment below no longer matters, since start
          // has reached the end.
          frag_uid=frag_uid*(-1);
        }
        else{
          smallMsg=extra.substring(start,byteAvailable+start);
          start+=byteAvailable;
        }
        if(debug)
          System.out.println("DMCommand:smallExtra -->( "+frag_uid+" )"+"  SIZE = "+smallMsg.length());
        // Massima lunghezza campo
        int msgLen = paramList.length()+fragmentHeader(frag_uid).length()+1+smallMsg.length();
        String bigMsgFragments = command+"\n"+msgLen+"\n"+fragmentHeader(frag_uid)+paramList+smallMsg;
        if(debug)
          System.out.println("DMCommand:bigMsg -->( "+frag_uid+" )"+"  SIZE = "+bigMsgFragments.length()+" :"+bigMsgFragments);
        // Lo accodo al vettore di ritorno
        messages.addElement(bigMsgFragments);
        frag_uid++;
        if(debug)
          System.out.println("DMCommand:start = "+start+"  frag_uid = "+frag_uid);
      }
    }
    else{
      // Ultimo pacchetto, frag_uid negativo
      int lastUid = 0-frag_uid;
      // The +1 matches the extra byte parse counts before the parameters.
      int msgLen = paramList.length()+fragmentHeader(lastUid).length()+1;
      String lastPkt = command+"\n"+msgLen+"\n"+fragmentHeader(lastUid)+paramList;
      if(debug)
        System.out.println("DMCommand: ULTIMO "+"Pacchetto ( "+lastUid+" ), "+"SIZE = "+lastPkt.length()+"PCK = "+lastPkt);
      // Lo accodo al vettore di ritorno
      messages.addElement(lastPkt);
    }

    return messages;
  }

  private String fragmentHeader(int frag_uid){
    String stringaInt = (new Integer(frag_uid)).toString();
    return "Frag-uid: "+stringaInt +"\n";
  }

  /**
   * Estrae tutti i pacchetti singoli o multipli, necessari per codificare il messaggio.
   */
  public Vector toPackets(){
    // A single packet is built first. If it exceeds MAX_SIZE, it is discarded and splitMessage is
    // used instead.
    Vector messages = new Vector();
    int parzLen=0;
    boolean more_than_max = false;
    String bigMsg="";
    String key,value;
    // Ricavo la dim totale del vettore dei parametri
    Enumeration e = parameters.elements();
    // Stops adding parameters once MAX_SIZE is passed, since the packet will be split anyway.
    while(e.hasMoreElements() && !more_than_max){  // Ciclo sui parametri finche' non supero la dimensione massima
      String[] param = (String[]) e.nextElement();
      // Ricavo dimensione totale parametro
      key = param[0];
      value = param[1];
      bigMsg=bigMsg+key+": "+value+"\n";
      if(bigMsg.length()>MAX_SIZE)
        more_than_max = true;
    }
    bigMsg = bigMsg+"\n";  // Riga vuota che chiude la lista dei parametri
    if(!(extraInfo==null))
      bigMsg=bigMsg+extraInfo;
    parzLen = bigMsg.length();
    parzLen++;  // un + 1 per lo stacco lista/comando (a capo)
    bigMsg=command+"\n"+parzLen+"\n"+bigMsg;
    if(bigMsg.length()>MAX_SIZE){ // C'e' bisogno di splittare
      if(debug)
        System.out.println("DMCommand:Pacchetto BIG"+", Size = "+bigMsg.length()+" MAX_SIZE = "+MAX_SIZE);
      messages = splitMessage();
    }
    else
      messages.addElement(bigMsg);
    return messages;
  }

  /**
   * Checks whether adding this parameter would push the whole packet, head and length digits
   * included, over MAX_SIZE. The trailing 1 is the blank line.
   */
  private boolean needSplit(int bufferLen,String key, String value){
    // 1 + per l'a capo
    int parzLen = bufferLen + (key.length()+2 + value.length()+1) + 1;
    if(command.length()+1+(new Integer(parzLen).toString()).length()+1+parzLen>MAX_SIZE)
      return true;
    else
      return false;
  }

  @Override
  public String toString() {
    StringBuffer buff=new StringBuffer();
    buff.append("DMCommand: ");
    buff.append("Sender: "+sender+" ");
    buff.append("Command: "+command);
    // Estraggo ogni parametro
    Enumeration e = parameters.elements();
    while(e.hasMoreElements()){  // Ciclo su tutti i parametri del comando
      String[] temp = (String[])e.nextElement();
      buff.append(" (" + temp[0]+temp[1] + ") ");
    }
    return buff.toString();
  }
}
