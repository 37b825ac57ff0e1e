package unnamed;

// marker for the focus a Panel is given
public interface Focus {
}
