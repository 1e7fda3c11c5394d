package quarivia;

/**
 * Plain holder for a named value with type and timestamp.
 */
public class ItemInfo {
  public String name="";
  public String value="";
  public int type=0;
  public long timestamp=0;
  EmptyStub target=null;
  public ItemInfo() {}
}
