package app.net;

/**
* The base class for communication with the server.
*/
public class ClientBase
{
}
