<tr><td>%icon%</td><td><a href="%link%">%name%</a></td><td>%type%</td><td align="right">%length%</td><td>%date% %time%</td></tr>
